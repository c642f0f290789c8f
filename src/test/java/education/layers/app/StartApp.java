/*
 * Starts MainActivity with a WebView package in place, and calls plugins by posting JSON to the
 * bridge's JavaScript interface, reading back the answer the WebView evaluated.
 */
package education.layers.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts MainActivity in Robolectric, doing only the device's part (a WebView provider), and
 * prints what the app did at start. Run: mvn -q test -Dtest=StartApp. Tests start the app through
 * launch() and call plugins through call(), as the web app does.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static MainActivity launch() {
        // The WebView package is set on every launch, before the activity is built, because the
        // bridge and its WebView are created during setup().
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call to the bridge as the web app does; returns the JavaScript it answered. */
    public static String call(MainActivity activity, String pluginId, String method, String options) {
        WebView webView = activity.getBridge().getWebView();
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // callbackId is set to the method name, so answers can be matched by method. options is
        // inserted as raw text and must itself be valid JSON.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + method + "\",\"pluginId\":\""
                + pluginId + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Capacitor runs plugin methods on its own thread: let it run, then what it posted back.
        shadowOf(((HandlerThread) ReflectionHelpers.getField(activity.getBridge(), "handlerThread")).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // This may be script from an earlier call if this call answered nothing.
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        // plugins is the bridge's private map keyed by plugin id, read by reflection; the TreeSet
        // prints the ids sorted.
        Map<String, ?> plugins = ReflectionHelpers.getField(activity.getBridge(), "plugins");
        System.out.println("Bridge loaded: " + shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("Plugins registered: " + new TreeSet<>(plugins.keySet()));
    }
}
