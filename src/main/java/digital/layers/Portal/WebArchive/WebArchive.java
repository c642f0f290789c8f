/*
 * Turns the stored archive JSON into WebResource objects. The constructor only keeps the bytes,
 * load parses them into the main resource and a URL-keyed map of subresources, and the getters
 * serve lookups afterwards. getUri and getMainWebResource need a successful load, and getResource
 * returns null for every URL before one.
 */
package digital.layers.Portal.WebArchive;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web archive as kept by WebArchiveStore: the JSON document
 * {"mainResource": {...}, "subresources": [{...}, ...]}, each resource with "url", "mimeType",
 * "textEncoding" and base64 "data". The bytes are held as given and parsed by load().
 */
public class WebArchive {
    private static final String TAG = "WebArchive";

    private final byte[] bytes;
    private WebResource mainResource;
    private final HashMap<String, WebResource> subresources = new HashMap<>();

    public WebArchive(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Parses the archive. Returns false when it is not a readable archive.
     */
    public boolean load() {
        try {
            JSONObject json = new JSONObject(new String(this.bytes, StandardCharsets.UTF_8));
            WebResource main = parseResource(json.getJSONObject("mainResource"));
            JSONArray list = json.optJSONArray("subresources");
            // The map is cleared only after the main resource parsed, and mainResource is assigned
            // last. A bad main resource therefore leaves an earlier successful load in place.
            this.subresources.clear();
            // A missing or null "subresources" leaves the map empty. When two entries share a URL,
            // the last one wins.
            for (int i = 0; list != null && i < list.length(); i++) {
                WebResource resource = parseResource(list.getJSONObject(i));
                this.subresources.put(resource.URL, resource);
            }
            this.mainResource = main;
            return true;
        } catch (JSONException | IllegalArgumentException e) {
            Log.e(TAG, "unreadable web archive", e);
            return false;
        }
    }

    private static WebResource parseResource(JSONObject json) throws JSONException {
        return new WebResource(
            json.getString("url"),
            json.getString("mimeType"),
            json.isNull("textEncoding") ? null : json.getString("textEncoding"),
            Base64.decode(json.getString("data"), Base64.DEFAULT)
        );
    }

    public Uri getUri() {
        return Uri.parse(this.mainResource.URL);
    }

    public WebResource getMainWebResource() {
        return this.mainResource;
    }

    /**
     * The subresource whose URL equals the given one, or null.
     */
    public WebResource getResource(Uri uri) {
        // An exact match on the full URL string, so a different query or fragment misses.
        return this.subresources.get(uri.toString());
    }
}
