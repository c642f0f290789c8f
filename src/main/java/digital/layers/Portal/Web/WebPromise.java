/*
 * Answers a single page message through the WebViewBridge that created it. resolve and reject both
 * go through settle. settle passes an atomic flag check, builds a reply carrying the message's id
 * and type, and hands it to bridge.answer. answer then drops the promise from the bridge's open
 * set and posts the reply to the page.
 */
package digital.layers.Portal.Web;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pending answer to one message from the page. Only the first resolve or reject is sent;
 * later calls are ignored. Either may be called from any thread.
 */
public class WebPromise {
    private static final String TAG = "WebPromise";

    private final WebViewBridge bridge;
    private final WebMessage message;
    private final AtomicBoolean settled = new AtomicBoolean(false);

    WebPromise(WebViewBridge bridge, WebMessage message) {
        this.bridge = bridge;
        this.message = message;
    }

    public WebMessage getMessage() {
        return message;
    }

    /**
     * Answers {"id", "type", "payload": value}.
     */
    public void resolve(Object value) {
        settle("payload", value);
    }

    /**
     * Answers {"id", "type", "error": the exception's message}.
     */
    public void reject(Exception e) {
        settle("error", e.getMessage());
    }

    private void settle(String key, Object value) {
        // compareAndSet lets exactly one caller through, even when two threads settle at the same
        // moment.
        if (!settled.compareAndSet(false, true)) {
            return;
        }
        JSONObject reply = new JSONObject();
        try {
            reply.put("id", message.id);
            reply.put("type", message.type);
            reply.put(key, JSONObject.wrap(value));
        } catch (JSONException e) {
            // The reply is still sent after an encoding error, holding whichever fields were put
            // before the failure.
            Log.e(TAG, "Unable to encode the answer to " + message.type, e);
        }
        bridge.answer(this, reply);
    }
}
