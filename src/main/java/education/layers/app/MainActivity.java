/*
 * Capacitor entry activity that prepares the native side before the web bridge starts. It
 * registers the plugins, starts Sentry error reporting, installs the splash screen, initialises
 * preferences, handles the install referrer and asks for notification permission. Only then does
 * it call the superclass onCreate. Afterwards it styles the bridge's WebView edge to edge on a
 * black background.
 */
package education.layers.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.community.fcm.FCMPlugin;
import com.getcapacitor.community.firebaseanalytics.FirebaseAnalytics;

import digital.layers.Portal.Capacitor.LayersAppConfig;
import digital.layers.Portal.Capacitor.LayersAuth;
import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.Capacitor.LayersPortal;
import digital.layers.Portal.Capacitor.NativeLocalization;
import digital.layers.Portal.Plugins.EdgeToEdge;
import digital.layers.Portal.PreferencesManager;

import io.sentry.android.core.SentryAndroid;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate, because BridgeActivity builds the bridge
        // there.
        registerPlugin(LayersAuth.class);
        registerPlugin(LayersPortal.class);
        registerPlugin(LayersCore.class);
        registerPlugin(NativeLocalization.class);
        registerPlugin(FCMPlugin.class);
        registerPlugin(FirebaseAnalytics.class);
        registerPlugin(LayersAppConfig.class);

        SentryAndroid.init(this, options -> {
            options.setDsn(getString(R.string.android_sentry_dsn));
            // A traces sample rate of 0 turns off performance tracing but leaves error capture on.
            options.setTracesSampleRate(0.);
        });

        // The splash screen must be installed before super.onCreate to take effect.
        SplashScreen.installSplashScreen(this);
        PreferencesManager.init(getApplicationContext());

        new InstallReferrerHandler(this).handle();

        requestPostNotificationPermission();

        super.onCreate(savedInstanceState);

        // The bridge and its WebView exist only after super.onCreate, so this step must come last.
        EdgeToEdge edgeToEdge = new EdgeToEdge(this.getBridge().getWebView());
        edgeToEdge.setBackgroundColor(Color.BLACK);
    }

    private void requestPostNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registration happens during onCreate, before the activity starts, as
            // registerForActivityResult requires. The result callback ignores the outcome.
            ActivityResultLauncher<String> requestPermissionLauncher =
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                    });

            // The prompt is launched only when the permission is not yet granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }
}
