/*
 * Two maps link the page to app code. methodHandlers is filled by addMethodHandler, and
 * webPromises holds each dispatched promise until answer removes it. A posted message flows from
 * PageInterface.postMessage through WebMessage.fromJSON to dispatch, which registers a WebPromise
 * and calls the handler for its type. The promise later calls answer, which posts the reply. send
 * and clearWebPromises use the same postToPage path.
 */
package digital.layers.Portal.Web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The portal's WebView. The page posts JSON messages {id, type, payload} to the JavascriptInterface
 * JS_INTERFACE; each is handed to the handler of its type with a WebPromise, on the thread the page
 * called in on (the WebView's JavaBridge thread), so handlers may block (installApp asks the API)
 * and hop to the UI thread themselves. Answers and messages from the app reach the page as
 * window.postMessage(json, '*'), evaluated on the main thread.
 */
public class WebViewBridge extends WebView {
    private static final String TAG = "WebViewBridge";
    public static final String JS_INTERFACE = "LayersPortalInterface";

    public interface MethodHandler {
        void handle(WebPromise promise);
    }

    /**
     * Concurrent maps, because the JavaBridge thread, the main thread and handler threads may all
     * touch them at once.
     */
    private final Map<String, MethodHandler> methodHandlers = new ConcurrentHashMap<>();
    // Promises not yet answered, by message id.
    private final Map<String, WebPromise> webPromises = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebViewBridge(Context context) {
        super(context);
        this.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
    }

    public WebViewBridge(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.addJavascriptInterface(new PageInterface(), JS_INTERFACE);
    }

    public void addMethodHandler(String type, MethodHandler handler) {
        this.methodHandlers.put(type, handler);
    }

    public void send(WebMessage message) {
        try {
            this.postToPage(message.toJSON());
        } catch (JSONException e) {
            Log.e(TAG, "Unable to encode message " + message.type, e);
        }
    }

    /**
     * Rejects every promise still open with the given exception.
     */
    public void clearWebPromises(Exception e) {
        // Iterates over a snapshot, because each reject calls answer, which removes the promise
        // from the map being walked.
        for (WebPromise promise : new ArrayList<>(this.webPromises.values())) {
            promise.reject(e);
        }
    }

    void answer(WebPromise promise, JSONObject reply) {
        // The two-argument remove drops the entry only if it is still this promise. A later
        // message that reuses the id therefore keeps its own promise.
        this.webPromises.remove(promise.getMessage().id, promise);
        this.postToPage(reply);
    }

    private void postToPage(JSONObject json) {
        // The JSONObject's text is a JSON object literal, which is also a valid JavaScript
        // expression, so the page receives an object rather than a string.
        String script = "window.postMessage(" + json + ", '*')";
        // evaluateJavascript has to run on the main thread, while answers can come from the
        // JavaBridge thread or any handler thread, so the call is posted.
        this.mainHandler.post(() -> this.evaluateJavascript(script, null));
    }

    private void dispatch(WebMessage message) {
        WebPromise promise = new WebPromise(this, message);
        // Registered before the handler runs, so the promise is already in the map if the handler
        // settles it synchronously. A second message with the same id replaces the earlier entry.
        this.webPromises.put(message.id, promise);
        MethodHandler handler = this.methodHandlers.get(message.type);
        if (handler == null) {
            // An unknown type is answered with an error at once, and that reject also removes the
            // promise just registered.
            promise.reject(new Exception("Unknown method: " + message.type));
            return;
        }
        handler.handle(promise);
    }

    /**
     * Called by the page on the WebView's JavaBridge thread.
     */
    public class PageInterface {
        @JavascriptInterface
        public void postMessage(String json) {
            WebMessage message;
            try {
                message = WebMessage.fromJSON(json);
            } catch (JSONException e) {
                // Unparsable text is only logged. With no id to answer, the page gets no reply.
                Log.e(TAG, "Invalid message: " + json, e);
                return;
            }
            WebViewBridge.this.dispatch(message);
        }
    }
}
