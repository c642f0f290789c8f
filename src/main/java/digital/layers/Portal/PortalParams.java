/*
 * Carries the portal's launch parameters from intent extras into public fields, checks features
 * and hosts against them, and stores per-portal preferences. fromIntent has to run first: it
 * initialises PreferencesManager when needed and fills every field. The preference methods then
 * rely on both that singleton and appId. isTrustedDomain compares a host with location and the
 * origins, while setPreference and getPreferenceBool share the key scheme built by preferenceKey.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;

/**
 * What LayersPortal.open hands PortalActivity through the intent's extras.
 */
public class PortalParams {
    public String id;
    public String alias;
    public String title;
    public String appId;
    public String appName;
    public String communityId;
    public String description;
    public String session;
    public String userId;
    public String accountId;
    public String accountToken;
    public ArrayList<String> preferredLanguages;
    public String preferredTimezone;
    public ArrayList<String> features;
    // Absent when open was called without origins.
    public ArrayList<String> origins;
    public String location;
    // Absent when open was called without baseLocation.
    public String baseLocation;
    public String icon;
    // LayersPortal.open passes no theme color, so it stays 0 (unset).
    public int themeColor;

    /**
     * Each field is read from the extra of the same name, and a missing extra leaves that field
     * null, the list fields included.
     */
    public static PortalParams fromIntent(Intent intent, Context context) {
        // The portal may start before MainActivity ran in this process (e.g. after the process
        // was killed), so preferences may not be set up yet.
        if (PreferencesManager.getInstance() == null) {
            PreferencesManager.init(context.getApplicationContext());
        }
        PortalParams params = new PortalParams();
        params.id = intent.getStringExtra("id");
        params.alias = intent.getStringExtra("alias");
        params.title = intent.getStringExtra("title");
        params.appId = intent.getStringExtra("appId");
        params.appName = intent.getStringExtra("appName");
        params.communityId = intent.getStringExtra("communityId");
        params.description = intent.getStringExtra("description");
        params.session = intent.getStringExtra("session");
        params.userId = intent.getStringExtra("userId");
        params.accountId = intent.getStringExtra("accountId");
        params.accountToken = intent.getStringExtra("accountToken");
        params.preferredLanguages = intent.getStringArrayListExtra("preferredLanguages");
        params.preferredTimezone = intent.getStringExtra("preferredTimezone");
        params.features = intent.getStringArrayListExtra("features");
        params.origins = intent.getStringArrayListExtra("origins");
        params.location = intent.getStringExtra("location");
        params.baseLocation = intent.getStringExtra("baseLocation");
        params.icon = intent.getStringExtra("icon");
        return params;
    }

    /**
     * An exact, case-sensitive match against the list read from the "features" extra.
     */
    public boolean hasFeature(String feature) {
        return features.contains(feature);
    }

    /**
     * Trusted are the host of location and the hosts of the origins (given as URLs).
     */
    public boolean isTrustedDomain(String host) {
        // A null host, such as the host of a URL that has none, never matches.
        if (host == null) {
            return false;
        }
        if (host.equalsIgnoreCase(Uri.parse(location).getHost())) {
            return true;
        }
        if (origins != null) {
            // Each origin is parsed as a URL. An entry without a scheme yields a null host and so
            // matches nothing.
            for (String origin : origins) {
                if (host.equalsIgnoreCase(Uri.parse(origin).getHost())) {
                    return true;
                }
            }
        }
        return false;
    }

    // Preferences are kept per portal, under its appId.
    private String preferenceKey(String key) {
        // For example, appId "app1" and key "x" give "portal/app1/x", so two portals never read
        // each other's values.
        return "portal/" + appId + "/" + key;
    }

    public void setPreference(String key, String value) {
        PreferencesManager.getInstance().setPreference(preferenceKey(key), value);
    }

    public boolean getPreferenceBool(String key) {
        // Only the stored string "yes" counts as true. A missing key (default null) or any other
        // value gives false, so callers turn a flag on by storing "yes".
        return "yes".equals(PreferencesManager.getInstance().getPreference(preferenceKey(key), (String) null));
    }
}
