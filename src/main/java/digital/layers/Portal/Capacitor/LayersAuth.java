/*
 * Capacitor plugin that forwards the token and community id from the web app to LayersAuthService,
 * which persists them, and then answers the call.
 */
package digital.layers.Portal.Capacitor;

import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;

import digital.layers.Portal.LayersAuthService;

@NativePlugin()
public class LayersAuth extends Plugin {

    /**
     * Called by the web app when the signed-in user changes. Absent token or communityId clear the
     * stored ones.
     */
    @PluginMethod
    public void setAuth(PluginCall call) {
        new LayersAuthService(getContext()).setAuth(
                call.getString("token"),
                call.getString("communityId")
        );

        call.success();
    }
}
