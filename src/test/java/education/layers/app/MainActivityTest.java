/*
 * Drives MainActivity under Robolectric and calls its Capacitor plugins the way the web app does,
 * through StartApp. Each call's answer is read back as the JavaScript the bridge last evaluated in
 * the WebView. Plugin methods run on the bridge's own HandlerThread, so every step idles that
 * thread's looper and then the main looper before asserting; without both, answers, dialogs and
 * started activities would still be queued. Singletons such as PreferencesManager and LayersCore,
 * and Robolectric's dialog list, carry state from one launch to the next within a test.
 */
package education.layers.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.LayersContext;
import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalTestSupport;
import digital.layers.Portal.PreferencesManager;
import digital.layers.Portal.R;

import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Preference key under which the app keeps the install referrer string.
     */
    static final String REFERRER = "install-referrer";

    /**
     * Runs everything queued on the main looper, where the bridge posts its answers to the WebView
     * and where dialogs and activity results arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs r on the bridge's plugin thread (where plugin methods run), waits for it, idles. */
    static void onPlugins(MainActivity a, Runnable r) {
        a.getBridge().execute(r);
        // The plugin thread is idled before the main one because work done there posts its results
        // to the main thread.
        HandlerThread t = ReflectionHelpers.getField(a.getBridge(), "handlerThread");
        shadowOf(t.getLooper()).idle();
        idle();
    }

    /**
     * StartApp.call already idles both loopers once; the extra empty round runs work that one
     * thread queued for the other during the first round. The returned script may belong to an
     * earlier call if this one answered nothing, which updateContext's parse-failure check relies
     * on.
     */
    static String call(MainActivity a, String plugin, String method, String options) {
        StartApp.call(a, plugin, method, options);
        onPlugins(a, () -> { });
        return shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void startRegistersPluginsAsksNotificationsAndKeepsInstallReferrer() throws Exception {
        // First launch with no Play Store package installed.
        MainActivity a = StartApp.launch();
        Map<String, ?> plugins = ReflectionHelpers.getField(a.getBridge(), "plugins");
        assertTrue(plugins.keySet().containsAll(java.util.Arrays.asList("LayersAuth", "LayersPortal",
                "LayersCore", "NativeLocalization", "FCM", "FirebaseAnalytics", "LayersAppConfig")));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        // No Play Store here: the referrer service is unavailable and nothing is kept.
        assertNull(PreferencesManager.getInstance().getPreference(REFERRER, (String) null));

        // Installs a Play Store package that exposes the referrer service with its bind action, so
        // the app's bind resolves to the stub registered below.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 90000000;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName(store.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // A one-element array, because the anonymous class can only capture an effectively final
        // local.
        int[] asked = {0};
        shadowOf(app).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            // c is the method the app invokes on the referrer service; each call is counted and
            // answered with a fixed referrer.
            public Bundle c(Bundle in) {
                asked[0]++;
                Bundle b = new Bundle();
                b.putString("install_referrer", "utm_source=test");
                return b;
            }
        });
        // Idling delivers the service connection, so the referrer is fetched and stored before the
        // assertion.
        StartApp.launch();
        idle();
        assertEquals("utm_source=test", PreferencesManager.getInstance().getPreference(REFERRER, (String) null));
        // A third launch leaves the count at 1: once a referrer is kept, the service is not asked
        // again.
        StartApp.launch();
        idle();
        assertEquals(1, asked[0]);
    }

    @Test
    public void updateContextKeepsContextAndIgnoresPartThatDoesNotParse() {
        MainActivity a = StartApp.launch();
        assertTrue(call(a, "LayersCore", "updateContext", PortalTestSupport.CONTEXT).contains("\"success\":true"));
        LayersContext c = LayersCore.getInstance().getLayersContext();
        assertEquals("apps:admin", c.getUser().getPermissions()[0]);
        assertEquals("app1", c.getModules().getApps()[0].getID());
        assertEquals("America/Sao_Paulo", c.getPreferredTimezone());
        assertEquals("[pt-BR]", c.getPreferredLanguages().toString());
        call(a, "LayersAuth", "setAuth", "{}");
        // modules.apps is a number rather than an array, so parsing fails: no answer with
        // callbackId updateContext is evaluated, and the same context object stays in LayersCore.
        String js = call(a, "LayersCore", "updateContext", "{\"user\":{},\"community\":{},\"modules\":{\"apps\":1}}");
        assertFalse(js, js.contains("\"callbackId\":\"updateContext\""));
        assertSame(c, LayersCore.getInstance().getLayersContext());
    }

    @Test
    public void reviewThrottledAndRatingsReachConfiguredApiWithAuth() throws Exception {
        MockWebServer server = new MockWebServer();
        // Three empty 200 responses, one for each review POST below: positive rating, negative
        // with feedback, and negative closed.
        for (int i = 0; i < 3; i++) server.enqueue(new MockResponse());
        MainActivity a = StartApp.launch();
        call(a, "LayersAppConfig", "setApiUrl", "{\"apiUrl\":\"" + server.url("/") + "\"}");
        call(a, "LayersAuth", "setAuth", "{\"token\":\"t\",\"communityId\":\"c\"}");
        call(a, "LayersCore", "requestStoreReview", "{}");
        // Asking a second time while the first dialog is up shows no second dialog.
        call(a, "LayersCore", "requestStoreReview", "{}");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        Dialog d1 = ShadowDialog.getLatestDialog();
        assertTrue(d1.isShowing());
        onPlugins(a, () -> d1.findViewById(R.id.reviewButtonPositive).performClick());
        RecordedRequest r = server.takeRequest();
        // Method, path, token and community id are checked together; the path is appended to the
        // apiUrl set above, and the headers come from setAuth.
        assertEquals("POST /v2/whitelabel/review Bearer t c", r.getRequestLine().replace(" HTTP/1.1", "")
                + " " + r.getHeader("authorization") + " " + r.getHeader("community-id"));
        assertTrue(r.getBody().readUtf8().startsWith("{\"rating\":1,\"origin\""));
        idle();
        // No Play review flow here: the store page opens instead.
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // The next allowed review time is kept as a float of epoch milliseconds: now plus 30 days,
        // 2,592,000,000 ms. Near 1.7e12 a float has steps of 131,072 ms, so the 4e6 ms tolerance
        // covers that rounding and the time the test takes.
        float next = PreferencesManager.getInstance().getPreference("throttle-review-manager", 0f);
        assertEquals(System.currentTimeMillis() + 30 * 86400000L, next, 4e6);

        // Clearing the throttle lets the next request show a dialog, and setAuth with {} leaves
        // the token and community id empty.
        PreferencesManager.getInstance().setPreference("throttle-review-manager", 0f);
        call(a, "LayersAuth", "setAuth", "{}");
        call(a, "LayersCore", "requestStoreReview", "{}");
        Dialog d2 = ShadowDialog.getLatestDialog();
        TextView[] input = {null};
        onPlugins(a, () -> {
            d2.findViewById(R.id.reviewButtonNegative).performClick();
            input[0] = d2.findViewById(R.id.reviewFeedbackInput);
            // Feedback of only whitespace keeps the send button disabled.
            input[0].setText(" ");
        });
        View send = d2.findViewById(R.id.reviewFeedbackSend);
        assertFalse(send.isEnabled());
        onPlugins(a, () -> input[0].setText("Lento"));
        onPlugins(a, send::performClick);
        r = server.takeRequest();
        // With empty auth, only "Bearer" and an empty community-id header reach the API.
        assertEquals("Bearer ", r.getHeader("authorization") + " " + r.getHeader("community-id"));
        assertTrue(r.getBody().readUtf8().startsWith("{\"rating\":0,\"feedback\":\"Lento\",\"origin\""));
        onPlugins(a, () -> d2.findViewById(R.id.negativeReviewCloseButton).performClick());
        // Closing the negative dialog posts another rating 0, this time without feedback, using
        // the third queued response.
        assertTrue(server.takeRequest().getBody().readUtf8().startsWith("{\"rating\":0,\"origin\""));
        server.shutdown();
    }

    @Test
    public void positiveReviewWithoutPlayReviewFlowOpensStorePageOnce() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse());
        MainActivity a = StartApp.launch();
        call(a, "LayersAppConfig", "setApiUrl", "{\"apiUrl\":\"" + server.url("/") + "\"}");
        call(a, "LayersCore", "requestStoreReview", "{}");
        Dialog d = ShadowDialog.getLatestDialog();
        // Clears the activities recorded so far, so the next check sees only what the positive
        // click started.
        shadowOf(a).clearNextStartedActivities();
        onPlugins(a, () -> d.findViewById(R.id.reviewButtonPositive).performClick());
        idle();
        assertEquals("market://details?id=" + a.getPackageName(), shadowOf(a).getNextStartedActivity().getDataString());
        // The store page is started once, not twice.
        assertNull(shadowOf(a).getNextStartedActivity());
        server.shutdown();
    }

    @Test
    public void setLanguageChangesConfigurationLocale() {
        MainActivity a = StartApp.launch();
        // Each row pairs the languageCode sent (null means none) with the expected locale tag.
        // pt_BR becomes pt-BR, and a missing code falls back to pt-BR even right after en was set.
        for (String[] c : new String[][] {{"pt_BR", "pt-BR"}, {"en", "en"}, {null, "pt-BR"}}) {
            call(a, "NativeLocalization", "setLanguage", c[0] == null ? "{}" : "{\"languageCode\":\"" + c[0] + "\"}");
            assertEquals(c[1], a.getResources().getConfiguration().getLocales().get(0).toLanguageTag());
        }
    }

    @Test
    public void portalOpenPassesExtrasResolvesWithResultAndEmitsClose() {
        MainActivity a = StartApp.launch();
        // The context is set first because open passes its timezone and languages to the portal.
        call(a, "LayersCore", "updateContext", PortalTestSupport.CONTEXT);
        call(a, "LayersPortal", "open", "{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"https://portal.test/\"}");
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Builds the portal from the exact intent the app started, so its close button can be
        // clicked.
        PortalActivity p = Robolectric.buildActivity(PortalActivity.class, i).setup().get();
        assertEquals("app1 T https://portal.test/ America/Sao_Paulo [pt-BR] []", i.getStringExtra("appId") + " "
                + i.getStringExtra("title") + " " + i.getStringExtra("location") + " " + i.getStringExtra("preferredTimezone")
                + " " + i.getStringArrayListExtra("preferredLanguages") + " " + i.getStringArrayListExtra("features"));
        shadowOf(a).clearNextStartedActivities();
        // Opening app2 with no title or location starts no activity.
        call(a, "LayersPortal", "open", "{\"appId\":\"app2\"}");
        assertNull(shadowOf(a).getNextStartedActivity());
        call(a, "LayersPortal", "addListener", "{\"eventName\":\"close\"}");
        // With a close listener registered, clicking the portal's close emits an event carrying
        // app1's id on the addListener callback.
        p.findViewById(R.id.close).performClick();
        idle();
        String js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"addListener\"") && js.contains("{\"appId\":\"app1\"}"));
        // Delivering the portal's result resolves the pending open call with its payload and
        // goToPath.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, new Intent()
                .putExtra(PortalActivity.RESULT_PAYLOAD, "p").putExtra(PortalActivity.RESULT_GO_TO_PATH, "feed"));
        idle();
        js = shadowOf(a.getBridge().getWebView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"callbackId\":\"open\"") && js.contains("{\"payload\":\"p\",\"goToPath\":\"feed\"}"));
    }
}
