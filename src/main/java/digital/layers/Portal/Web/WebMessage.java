/*
 * Holds the messages WebViewBridge exchanges with the page. fromJSON builds one from the text the
 * page posts, and toJSON turns an outgoing one into a JSONObject for posting. Incoming messages
 * keep the page's id, so WebPromise can echo it back in the answer.
 */
package digital.layers.Portal.Web;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * One message between the portal page and the app: {id, type, payload}. The payload keeps the
 * type org.json gives it, so an object arrives as JSONObject and a string as String; JSON null
 * becomes null.
 */
public class WebMessage {
    public final String id;
    public final String type;
    public final Object payload;

    /**
     * An outgoing message, with a fresh id.
     */
    public WebMessage(String type, Object payload) {
        this(UUID.randomUUID().toString(), type, payload);
    }

    WebMessage(String id, String type, Object payload) {
        this.id = id;
        this.type = type;
        this.payload = payload;
    }

    static WebMessage fromJSON(String json) throws JSONException {
        JSONObject message = new JSONObject(json);
        Object payload = message.opt("payload");
        // A missing id or type does not throw, so only text that is not a JSON object makes
        // fromJSON fail.
        return new WebMessage(
            message.optString("id"),
            message.optString("type"),
            payload == JSONObject.NULL ? null : payload
        );
    }

    public Object getPayload() {
        return payload;
    }

    JSONObject toJSON() throws JSONException {
        JSONObject message = new JSONObject();
        message.put("id", id);
        message.put("type", type);
        // wrap turns maps and collections into JSON types and passes JSON values through. A null
        // payload becomes JSONObject.NULL, so the "payload" key is always present.
        message.put("payload", JSONObject.wrap(payload));
        return message;
    }
}
