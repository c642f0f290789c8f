/*
 * Checks the controller that answers the portal page's messages (setup, ping, account token, store
 * review, app install, go, close, reload and ready) and routes the page's links, titles, icons and
 * theme color. Each test opens a portal with a chosen feature list, posts messages through
 * PortalTestSupport.post and reads the answer out of the last window.postMessage call the WebView
 * evaluated. The install test also points the app's API at a MockWebServer and consumes its queued
 * responses in order.
 */
package digital.layers.Portal.Web;

import static android.os.Looper.getMainLooper;
import static digital.layers.Portal.PortalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.R;

import education.layers.app.StartApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebPortalControllerTest {
    static final String LOC = "https://portal.test/";
    static final String APP2 = "{\"appId\":\"app2\"}";

    /**
     * features is spliced raw inside the array, so it must be empty or quoted names separated by
     * commas.
     */
    static PortalActivity portal(String features) {
        return open("{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"" + LOC + "\",\"icon\":\"" + LOC
                + "i.png\",\"communityId\":\"c\",\"session\":\"s\",\"userId\":\"u\",\"accountId\":\"a\","
                + "\"accountToken\":\"t\",\"features\":[" + features + "]}");
    }

    /** The last message the page got through window.postMessage(json, '*'). */
    static JSONObject last(PortalActivity a) throws Exception {
        String js = shadowOf(webView(a)).getLastEvaluatedJavascript();
        // Strips the wrapper: "window.postMessage(" is 19 characters and ", '*')" is 6, so what
        // remains is just the JSON message.
        return new JSONObject(js.substring(19, js.length() - 6));
    }

    /** The answer's payload, or "E:" and its error. */
    static Object call(PortalActivity a, String type, String payload) throws Exception {
        post(a, type, payload);
        JSONObject m = last(a);
        // An error answer becomes a string such as "E:Unknown method: nope", which lets one
        // assertEquals check both kinds of answer.
        return m.has("error") ? "E:" + m.get("error") : m.get("payload");
    }

    static String text(PortalActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    static void click(PortalActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Polls up to 500 times at about 10 ms, draining the looper each time, and returns the final
     * state so callers can assert it.
     */
    static boolean until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        return done.getAsBoolean();
    }

    @Test
    public void setupShowsPageThenAnswersInfo_ping_unknownType() throws Exception {
        PortalActivity a = portal("\"sync-title\"");
        ((WebViewBridge.PageInterface) shadowOf(webView(a)).getJavascriptInterface(WebViewBridge.JS_INTERFACE))
                .postMessage("{\"id\":\"1\",\"type\":\"setup\"}");
        // runOneTask runs only the first queued task, the message showing the page, before the
        // setup answer is posted.
        shadowOf(getMainLooper()).runOneTask();
        assertEquals("setVisibility", last(a).get("type"));
        assertEquals(true, last(a).get("payload"));
        idle();
        // The setup answer joins the open options (community, session, user, account, features)
        // with the language and timezone from PortalTestSupport's context.
        assertEquals("{\"id\":\"1\",\"type\":\"setup\",\"payload\":{\"success\":true,\"platform\":\"android\","
                + "\"placement\":\"mobile:launcher\",\"communityId\":\"c\",\"features\":[\"sync-title\"],"
                + "\"session\":\"s\",\"userId\":\"u\",\"accountId\":\"a\",\"preferredLanguages\":[\"pt-BR\"],"
                + "\"preferredTimezone\":\"America\\/Sao_Paulo\"}}", last(a).toString());
        assertEquals("pong", call(a, "ping", "null"));
        assertEquals("E:Unknown method: nope", call(a, "nope", "null"));
    }

    @Test
    public void accountTokenAndStoreReviewNeedTheirFeatures() throws Exception {
        PortalActivity a = portal("");
        // Without the feature, the answer is a message naming "access-account-token" instead of
        // the token.
        assertTrue(call(a, "getAccountToken", "null").toString().contains("\"access-account-token\""));
        assertEquals("E:Review can only be called by an app with permissions", call(a, "requestStoreReview", "null"));
        a = portal("\"access-account-token\",\"request-review\"");
        assertEquals("t", call(a, "getAccountToken", "null"));
        // With request-review the answer has a null payload and a dialog is shown.
        assertEquals(JSONObject.NULL, call(a, "requestStoreReview", "{}"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void isAppInstalledLooksAtTheContextModules() throws Exception {
        PortalActivity a = portal("");
        // Only app1 is in the context's modules, so app2 is reported as not installed.
        assertEquals(true, call(a, "isAppInstalled", "{\"appId\":\"app1\"}"));
        assertEquals(false, call(a, "isAppInstalled", APP2));
        assertEquals("E:AppId must be provided", call(a, "isAppInstalled", "{}"));
    }

    @Test
    public void installAppChecksThenAsksApiAndUser() throws Exception {
        PortalActivity a = portal("");
        // The checks come in order: the install-apps feature, then the appId, then the apps:admin
        // permission.
        assertEquals("E:" + a.getString(R.string.missing_install_apps_feature), call(a, "installApp", APP2));
        PortalActivity p = portal("\"install-apps\"");
        assertEquals("E:" + p.getString(R.string.missing_app_id), call(p, "installApp", "{}"));
        // The context is changed without apps:admin and then restored, so the later install calls
        // are allowed.
        StartApp.call(main, "LayersCore", "updateContext", CONTEXT.replace("apps:admin", "x"));
        assertEquals("E:" + p.getString(R.string.missing_apps_admin_permission), call(p, "installApp", APP2));
        StartApp.call(main, "LayersCore", "updateContext", CONTEXT);
        MockWebServer api = new MockWebServer();
        // Three info answers: one for each installApp that gets as far as the confirmation sheet,
        // with the POST in between taking the second one.
        for (int i = 0; i < 3; i++) {
            api.enqueue(new MockResponse().setBody("{\"displayName\":\"Ag\"}"));
        }
        StartApp.call(main, "LayersAppConfig", "setApiUrl", "{\"apiUrl\":\"" + api.url("/") + "\"}");
        post(p, "installApp", APP2);
        // Only the request line's first 29 characters are compared: "GET " is 4 and the path is
        // 25, so anything after the path is ignored.
        assertEquals("GET /v1/public/apps/app2/info", api.takeRequest().getRequestLine().substring(0, 29));
        // The sheet title is the install title followed by the displayName from the info response.
        assertEquals(p.getString(R.string.install_app_title) + "Ag", text(p, R.id.actionTitle));
        click(p, R.id.btnPositive);
        // The install POST runs off the main thread, so this polls until the true answer appears.
        assertTrue(until(() -> shadowOf(webView(p)).getLastEvaluatedJavascript().contains("\"payload\":true")));
        assertEquals("POST /v1/apps/app2/install", api.takeRequest().getRequestLine().substring(0, 26));
        post(p, "installApp", APP2);
        // Declining the sheet answers false without any install request.
        click(p, R.id.btnNegative);
        assertEquals(false, last(p).get("payload"));
        api.enqueue(new MockResponse().setResponseCode(404).setBody("{\"error\":\"x\"}"));
        // A 404 from the info request turns into an error naming the app.
        assertEquals("E:" + p.getString(R.string.unable_to_recover_app_info) + "app2", call(p, "installApp", APP2));
        api.enqueue(new MockResponse().setBody("{\"displayName\":\"Ag\"}"));
        // The info succeeds but the install POST gets 401, which must end in the unable-to-install
        // error.
        api.enqueue(new MockResponse().setResponseCode(401));
        post(p, "installApp", APP2);
        click(p, R.id.btnPositive);
        assertTrue(until(() -> shadowOf(webView(p)).getLastEvaluatedJavascript().contains(p.getString(R.string.unable_to_install_app))));
        api.shutdown();
    }

    @Test
    public void goAndCloseFinishWithResultForLayersPortal() throws Exception {
        PortalActivity a = portal("");
        post(a, "go", "\"home\"");
        assertTrue(a.isFinishing());
        // go finishes the portal with the path for the caller, and close passes its payload back
        // as a JSON string.
        assertEquals("home", shadowOf(a).getResultIntent().getStringExtra(PortalActivity.RESULT_GO_TO_PATH));
        a = portal("");
        post(a, "close", "{\"ok\":1}");
        assertTrue(a.isFinishing());
        assertEquals("{\"ok\":1}", shadowOf(a).getResultIntent().getStringExtra(PortalActivity.RESULT_PAYLOAD));
    }

    @Test
    public void reload_readyUnderManualLoading_errorPageAfterTimeout() throws Exception {
        PortalActivity a = portal("\"manually-control-loading\"");
        WebViewBridge w = webView(a);
        List<Runnable> timeouts = new ArrayList<>();
        // Plays the clock: keeps the 30 s timeouts to run them
        setField(getField(a, "controller"), "scheduledTaskExecutor", new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
                if (unit.toSeconds(delay) == 30) {
                    timeouts.add(task);
                }
                // Each task is swapped for an empty one run at once, so callers still get a real
                // future but nothing times out on its own.
                return super.schedule(() -> { }, 0, unit);
            }
        });
        View progress = a.findViewById(R.id.progressBar);
        // From here on, loads in the shadow WebView report started and finished.
        shadowOf(w).performSuccessfulPageLoadClientCallbacks(); // loads now start and finish
        post(a, "reload", "null");
        assertEquals(View.VISIBLE, progress.getVisibility()); // the page has not said ready
        // Under manually-control-loading only ready hides the progress bar.
        post(a, "ready", "null");
        assertEquals(View.INVISIBLE, progress.getVisibility());
        // This timeout fires after ready arrived, so the page at the location stays loaded.
        timeouts.remove(0).run();
        assertEquals(LOC, shadowOf(w).getLastLoadedUrl());
        post(a, "reload", "null");
        assertEquals(View.VISIBLE, progress.getVisibility());
        // This reload never got ready, so its timeout loads the error page with the portal's icon.
        timeouts.remove(0).run();
        assertEquals("file:///android_asset/public/portalOnError.html?appIcon=" + LOC + "i.png",
                shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void linksAreRoutedByKind() throws Exception {
        PortalActivity a = portal("");
        WebViewBridge w = webView(a);
        WebViewClient client = shadowOf(w).getWebViewClient();
        ShadowActivity s = shadowOf(a);
        View progress = a.findViewById(R.id.progressBar);
        // Drains the activities started so far, so later checks see only what the links start.
        while (s.getNextStartedActivity() != null) { }
        // A finished page hides the progress bar before any link is tried.
        client.onPageFinished(w, LOC);
        assertTrue(client.shouldOverrideUrlLoading(w, "layers:share"));
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(w, "layers:reload"));
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(w, "mailto:a@b.test"));
        assertEquals("mailto:a@b.test", s.getNextStartedActivity().getDataString());
        // A zip download shows its message asynchronously, hence the wait, and the negative button
        // dismisses it.
        assertTrue(client.shouldOverrideUrlLoading(w, LOC + "a.zip"));
        assertTrue(until(() -> text(a, R.id.message).equals(a.getString(R.string.message_download))));
        click(a, R.id.btnNegative);
        // An outside https link is held back until the user confirms it in the sheet.
        assertTrue(client.shouldOverrideUrlLoading(w, "https://x.test/"));
        assertEquals(a.getString(R.string.message_continue_with_external_link), text(a, R.id.message));
        assertNull(s.getNextStartedActivity());
        click(a, R.id.btnPositive);
        assertEquals("https://x.test/", s.getNextStartedActivity().getDataString());
        // A link under the portal's location returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(w, LOC + "next"));
        shadowOf(a.getApplication()).checkActivities(true); // no app opens the link: the portal stays
        // A scheme no app handles is still consumed rather than loaded by the WebView.
        assertTrue(client.shouldOverrideUrlLoading(w, "nope:x"));
    }

    @Test
    public void titleIconAndThemeColorFollowThePage() throws Exception {
        PortalActivity a = null;
        // Two passes: without the sync features the page's title and touch icon are ignored, with
        // them both replace the options' values; a ends as the synced portal.
        for (boolean sync : new boolean[] {false, true}) {
            a = portal(sync ? "\"sync-title\",\"sync-icon\"" : "");
            WebChromeClient chrome = shadowOf(webView(a)).getWebChromeClient();
            chrome.onReceivedTitle(webView(a), "Agenda");
            chrome.onReceivedTouchIconUrl(webView(a), LOC + "t.png", false);
            assertEquals(sync ? "Agenda" : "T", text(a, R.id.portalTitle));
            // Fresco's controller names the image asked for
            assertTrue(String.valueOf(((SimpleDraweeView) a.findViewById(R.id.portalIcon)).getController())
                    .contains("uri=" + LOC + (sync ? "t.png" : "i.png")));
        }
        shadowOf(webView(a)).getWebViewClient().onPageFinished(webView(a), LOC);
        // The script evaluated on page finish reports the page's theme color, and its callback
        // gets that JSON.
        shadowOf(webView(a)).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"themeColor\":\"#123456\"}");
        // #123456 has no alpha, so the status bar takes it as opaque 0xFF123456.
        assertEquals(0xFF123456, a.getWindow().getStatusBarColor());
    }
}
