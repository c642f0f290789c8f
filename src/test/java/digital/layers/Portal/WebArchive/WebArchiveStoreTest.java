/*
 * Checks how a portal with the webarchive feature gets its page: it fetches a JSON archive from
 * baseLocation, keeps it, and serves its resources by answering the WebView client's requests.
 * Each test runs its own MockWebServer whose root is also the portal's location, so the archive's
 * main resource URL is the page the portal loads. The tests cover a first open, a later open that
 * serves the kept copy while offering a changed archive, and a failed fetch with nothing kept.
 */
package digital.layers.Portal.WebArchive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalTestSupport;
import digital.layers.Portal.R;

import java.lang.reflect.Proxy;
import java.util.Base64;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebArchiveStoreTest {
    private final MockWebServer server = new MockWebServer();
    private String location;

    @Before
    public void setUp() throws Exception {
        server.start();
        // The server root is the location, so archive resources under it match the URLs the
        // WebView asks for.
        location = server.url("/").toString();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * One archive resource: a URL, an HTML mime type and the base64 of data.
     */
    private static String res(String url, String data) {
        return "{\"url\":\"" + url + "\",\"mimeType\":\"text/html\",\"textEncoding\":\"utf-8\",\"data\":\""
                + Base64.getEncoder().encodeToString(data.getBytes()) + "\"}";
    }

    /**
     * Queues one archive response whose main resource is html at the location and whose one
     * subresource is app.js holding "js".
     */
    private void serve(String html) {
        server.enqueue(new MockResponse().setBody("{\"mainResource\":" + res(location, html)
                + ",\"subresources\":[" + res(location + "app.js", "js") + "]}"));
    }

    private PortalActivity open() {
        return PortalTestSupport.open("{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"" + location
                + "\",\"baseLocation\":\"" + server.url("/archive") + "\",\"features\":[\"webarchive\"]}");
    }

    private static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the WebViewClient answers for a GET of url, as the main frame (with the headers of the last load) or not. */
    private static String intercept(PortalActivity a, String url, boolean main) {
        WebView wv = PortalTestSupport.webView(a);
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (p, m, args) -> m.getName().equals("getUrl") ? Uri.parse(url)
                        : m.getName().equals("getMethod") ? "GET"
                        : main ? shadowOf(wv).getLastAdditionalHttpHeaders() : Collections.emptyMap());
        WebResourceResponse r = shadowOf(wv).getWebViewClient().shouldInterceptRequest(wv, request);
        // Reads the whole body at once with the \A delimiter; null means the client left the
        // request to the network.
        return r == null ? null : new Scanner(r.getData()).useDelimiter("\\A").next();
    }

    @Test
    public void firstOpenProvisionsAndServesArchive() throws Exception {
        serve("v1");
        PortalActivity a = open();
        // The archive is fetched in the background, so this waits until the main frame is served
        // from it.
        await(() -> "v1".equals(intercept(a, location, true)));
        assertEquals(location, shadowOf(PortalTestSupport.webView(a)).getLastLoadedUrl());
        assertEquals("js", intercept(a, location + "app.js", false));
        // The only request the server got was for the archive at baseLocation.
        assertEquals("/archive", server.takeRequest().getPath());
    }

    @Test
    public void laterOpenServesKeptCopyAndOffersUpdate() throws Exception {
        serve("v1");
        PortalActivity first = open();
        await(() -> "v1".equals(intercept(first, location, true)));
        // The second open gets v2 from the server while it still holds v1.
        serve("v2");
        PortalActivity a = open();
        TextView now = a.findViewById(R.id.btnPositive);
        // the kept copy is served, and the changed archive is offered
        await(() -> "v1".equals(intercept(a, location, true)) && a.getString(R.string.now).contentEquals(now.getText()));
        now.performClick();
        // Accepting the update switches the served page to v2.
        await(() -> "v2".equals(intercept(a, location, true)));
    }

    @Test
    public void failedFetchWithNothingKeptLoadsLocation() throws Exception {
        // A 500 with no kept copy makes the portal fall back to loading the location directly.
        server.enqueue(new MockResponse().setResponseCode(500));
        PortalActivity a = open();
        await(() -> location.equals(shadowOf(PortalTestSupport.webView(a)).getLastLoadedUrl()));
        // With no archive kept, the client does not intercept the main frame.
        assertNull(intercept(a, location, true));
    }
}
