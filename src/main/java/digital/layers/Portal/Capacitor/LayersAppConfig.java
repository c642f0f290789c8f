/*
 * Capacitor plugin that stores the API base URL sent by the web app in private shared preferences.
 * Native code reads it back through the static getApiUrl, which needs only a Context.
 */
package digital.layers.Portal.Capacitor;

import android.content.Context;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

@NativePlugin()
public class LayersAppConfig extends Plugin {
    private static final String PREFERENCES_NAME = "app-config";
    private static final String KEY_API_URL = "apiUrl";

    /**
     * Called by the web app with the base URL of the API that LayersApiClient calls.
     */
    @PluginMethod
    public void setApiUrl(PluginCall call) {
        // apply() writes to disk later, but the in-memory preferences already hold the value for
        // getApiUrl. A call without apiUrl stores null, which removes the key.
        getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_API_URL, call.getString("apiUrl"))
                .apply();

        call.success();
    }

    /**
     * Null until the web app has set it.
     */
    public static String getApiUrl(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(KEY_API_URL, null);
    }
}
