/*
 * Checks the stored referrer first and returns without connecting when one is present. Otherwise
 * it opens an InstallReferrerClient, and the setup callback reads the referrer, stores it under
 * INSTALL_REFERRER_KEY and ends the connection. The only state shared with other code is that
 * preferences entry.
 */
package education.layers.app;

import android.app.Activity;
import android.os.RemoteException;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import digital.layers.Portal.PreferencesManager;

/**
 * Reads the Play install referrer once per install and keeps it in preferences. When the Play
 * service is unavailable, not supported or disconnects, nothing is kept and the next start tries
 * again. PreferencesManager must be initialised first.
 */
public class InstallReferrerHandler {
    private static final String TAG = "InstallReferrerHandler";
    private static final String INSTALL_REFERRER_KEY = "install-referrer";

    private final Activity activity;

    public InstallReferrerHandler(Activity activity) {
        this.activity = activity;
    }

    public void handle() {
        // Any stored value counts as done. Only a missing key leads to a connection.
        if (PreferencesManager.getInstance().getPreference(INSTALL_REFERRER_KEY, (String) null) != null) {
            return;
        }

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(activity).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    try {
                        ReferrerDetails details = referrerClient.getInstallReferrer();
                        // getInstallReferrer calls into the referrer service and can throw
                        // RemoteException, in which case nothing is stored.
                        PreferencesManager.getInstance().setPreference(INSTALL_REFERRER_KEY, details.getInstallReferrer());
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to read install referrer " + e.getMessage());
                    }
                } else {
                    Log.d(TAG, "Install referrer not available: " + responseCode);
                }
                // The connection is ended after every setup result, success or not, so each handle
                // call holds it only until this callback.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
            }
        });
    }
}
