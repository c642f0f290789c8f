/*
 * Thin wrapper over the private auth shared preferences, opened once per instance by the
 * constructor. setAuth writes the token and community together, and each getter reads one value
 * back.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the API token and community id of the signed-in user, as handed over by the LayersAuth
 * plugin. Absent values read as empty strings, since they go straight into request headers.
 */
public class LayersAuthService {
    private static final String PREFERENCES_NAME = "auth";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_COMMUNITY = "community";

    private final SharedPreferences preferences;

    public LayersAuthService(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the stored one.
     */
    public void setAuth(String token, String community) {
        // Both keys go in one apply, so they change together, and readers in the same process see
        // the new pair at once.
        preferences.edit()
                .putString(KEY_TOKEN, token)
                .putString(KEY_COMMUNITY, community)
                .apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, "");
    }

    public String getCommunity() {
        return preferences.getString(KEY_COMMUNITY, "");
    }
}
