/*
 * Wraps one process-wide SharedPreferences file behind a static instance, with string and float
 * getters and setters. init replaces the instance on every call. getInstance returns null until
 * init has run, which is why PortalParams.fromIntent checks for null and calls init itself.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide preferences kept in SharedPreferences. init runs at app start (MainActivity), before
 * getInstance is used.
 */
public class PreferencesManager {
    private static final String PREFERENCES_NAME = "preferences";

    private static PreferencesManager instance;

    private final SharedPreferences preferences;

    private PreferencesManager(Context context) {
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new PreferencesManager(context);
    }

    public static PreferencesManager getInstance() {
        return instance;
    }

    public float getPreference(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public String getPreference(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setPreference(String key, float value) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // following get sees the value without waiting.
        preferences.edit().putFloat(key, value).apply();
    }

    public void setPreference(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
