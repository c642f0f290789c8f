/*
 * Opens a portal activity the way the web app does and gives tests the portal's WebView and a way
 * to post page messages into it. open launches MainActivity, sends it a context, asks its
 * LayersPortal bridge to open, then builds PortalActivity from the intent that call started, so
 * the options travel as they do in the app. main and controller are static and replaced on every
 * open, so they always refer to the most recently opened portal.
 */
package digital.layers.Portal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import digital.layers.Portal.Web.WebViewBridge;

import education.layers.app.MainActivity;
import education.layers.app.StartApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Opens a portal as the web app does: updateContext, then LayersPortal.open through the bridge. */
public final class PortalTestSupport {
    /**
     * Gives the user the apps:admin permission and installs only app1; the timezone and languages
     * come back in the portal's setup answer.
     */
    public static final String CONTEXT = "{\"user\":{\"permissions\":[\"apps:admin\"]},\"community\":{},"
            + "\"modules\":{\"apps\":[{\"id\":\"app1\"}]},\"preferredTimezone\":\"America/Sao_Paulo\","
            + "\"preferredLanguages\":[\"pt-BR\"]}";

    public static MainActivity main;
    public static ActivityController<PortalActivity> controller;

    /** options: LayersPortal.open's options, e.g. {"appId":"app1","title":"T","location":"https://portal.test/","features":[...]} */
    public static PortalActivity open(String options) {
        main = StartApp.launch();
        // The context is sent before open so the portal starts with this user, modules and locale.
        StartApp.call(main, "LayersCore", "updateContext", CONTEXT);
        StartApp.call(main, "LayersPortal", "open", options);
        // The intent that open started for a result is reused, so PortalActivity gets exactly the
        // extras the bridge put in it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // setup() runs create, start and resume, leaving the activity visible with its WebView
        // loading.
        controller = Robolectric.buildActivity(PortalActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static WebViewBridge webView(PortalActivity activity) {
        return activity.findViewById(R.id.contentWebview);
    }

    /** Posts a message {id, type, payload} as the page does; returns the JavaScript it answered. */
    public static String post(PortalActivity activity, String type, String payload) {
        WebViewBridge webView = webView(activity);
        // Fetches the object the page sees under JS_INTERFACE and calls its postMessage by
        // reflection, as page script would.
        Object bridge = shadowOf(webView).getJavascriptInterface(WebViewBridge.JS_INTERFACE);
        ReflectionHelpers.callInstanceMethod(bridge, "postMessage",
                ReflectionHelpers.ClassParameter.from(String.class,
                        "{\"id\":\"m-" + type + "\",\"type\":\"" + type + "\",\"payload\":" + payload + "}"));
        // Answers are posted to the main looper, so it is drained before the last evaluated
        // JavaScript is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }
}
