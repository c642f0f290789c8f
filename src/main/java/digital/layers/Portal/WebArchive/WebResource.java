/*
 * Holds one archived resource and turns it into a WebResourceResponse on demand. WebArchive
 * creates these while parsing and keys them by the public URL field.
 */
package digital.layers.Portal.WebArchive;

import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

/**
 * One resource of a web archive: its URL, MIME type, text encoding (null for binary data) and
 * bytes.
 */
public class WebResource {
    public final String URL;
    private final String mimeType;
    private final String textEncoding;
    private final byte[] data;

    public WebResource(String url, String mimeType, String textEncoding, byte[] data) {
        this.URL = url;
        this.mimeType = mimeType;
        this.textEncoding = textEncoding;
        this.data = data;
    }

    /**
     * A new response each time, since the WebView consumes its stream.
     */
    public WebResourceResponse buildResponse() {
        // ByteArrayInputStream wraps the shared array, so each response reads the same bytes from
        // offset 0.
        return new WebResourceResponse(this.mimeType, this.textEncoding, new ByteArrayInputStream(this.data));
    }
}
