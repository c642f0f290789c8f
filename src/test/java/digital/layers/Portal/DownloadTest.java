/*
 * Robolectric tests of the portal's download message. Each test opens a portal through
 * PortalTestSupport, posts download with a URL, and uses await to wait for a visible effect. The
 * effects are: the confirm prompt and DownloadManager request for a ZIP, the
 * DocumentViewerActivity start for a PDF served by a MockWebServer, an empty viewer when that
 * fetch fails, and the offline message when no network is active.
 */
package digital.layers.Portal;

import static digital.layers.Portal.PortalTestSupport.post;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Built per test, since JUnit creates a new DownloadTest for every test method.
     */
    private final PortalActivity portal = PortalTestSupport.open(
            "{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"https://portal.test/\",\"features\":[]}");

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, to let background work finish. The final
        // assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String message() {
        return ((TextView) portal.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void otherFileAsksThenDownloads() throws Exception {
        post(portal, "download", "{\"url\":\"https://files.test/a/report.zip\"}");
        // For a file the portal does not open in a viewer, it shows a prompt before downloading.
        await(() -> message().equals(portal.getString(R.string.message_download)));
        assertEquals("Arquivo ZIP", ((TextView) portal.findViewById(R.id.actionSubtitle)).getText().toString());
        ShadowDownloadManager dm = shadowOf(portal.getSystemService(DownloadManager.class));
        ShadowDownloadManager.reset(); // ids start at 0 after it
        // Nothing is enqueued until the positive button confirms.
        assertEquals(0, dm.getRequestCount());
        portal.findViewById(R.id.btnPositive).performClick();
        ShadowDownloadManager.ShadowRequest r = shadowOf(dm.getRequest(0));
        assertEquals("https://files.test/a/report.zip", r.getUri().toString());
        // The last path segment becomes the file name inside the public Download directory.
        assertTrue(r.getDestination().getPath().endsWith("/Download/report.zip"));
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, r.getNotificationVisibility());
    }

    @Test
    public void pdfOpensViewer() throws Exception {
        MockWebServer server = new MockWebServer();
        // The body only has to look like the start of a PDF. Its bytes are compared with the local
        // copy below.
        server.enqueue(new MockResponse().setBody("%PDF-1.4"));
        post(portal, "download", "{\"url\":\"" + server.url("/d/doc.pdf") + "\"}");
        // waits until the newest started activity is request 33 (MainActivity asked a permission)
        await(() -> {
            ShadowActivity.IntentForResult r = shadowOf(portal).peekNextStartedActivityForResult();
            return r != null && r.requestCode == 33;
        });
        Intent i = shadowOf(portal).getNextStartedActivityForResult().intent;
        assertEquals(DocumentViewerActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("doc.pdf", i.getStringExtra("fileName"));
        assertEquals("pdf", i.getStringExtra("fileExtension"));
        // The viewer receives white as its status bar colour.
        assertEquals(Color.WHITE, i.getIntExtra("statusBarColor", 0));
        // viewerUri names a local file holding exactly the served bytes, which shows the PDF was
        // fetched before the viewer started.
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(Paths.get(Uri.parse(i.getStringExtra("viewerUri")).getPath()))));
        // PdfRenderer needs pdfium, which the host lacks: only the start and title are checked.
        assertEquals("doc.pdf", Robolectric.buildActivity(DocumentViewerActivity.class, i).setup().get().getTitle());
    }

    @Test
    public void pdfThatCannotBeFetchedOpensEmptyViewerAndUnlocksNext() throws Exception {
        MockWebServer server = new MockWebServer();
        String url = server.url("/d/doc.pdf").toString();
        server.shutdown(); // the server is down
        // Each time the viewer opens with no pages; leaving it (request 33) lets the next one open.
        for (int n = 0; n < 2; n++) {
            post(portal, "download", "{\"url\":\"" + url + "\"}");
            await(() -> shadowOf(portal).peekNextStartedActivityForResult() != null
                    && shadowOf(portal).peekNextStartedActivityForResult().requestCode == 33);
            Intent i = shadowOf(portal).getNextStartedActivityForResult().intent;
            DocumentViewerActivity viewer = Robolectric.buildActivity(DocumentViewerActivity.class, i).setup().get();
            assertEquals(0, ((LinearLayout) viewer.findViewById(R.id.pages)).getChildCount());
            // Cancelling the viewer's request is what allows the second round to start a viewer
            // again.
            shadowOf(portal).receiveResult(i, Activity.RESULT_CANCELED, null);
        }
    }

    @Test
    public void offlineShowsMessage() throws Exception {
        // A null active network makes the portal treat the device as offline before any fetch.
        shadowOf(portal.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        post(portal, "download", "{\"url\":\"https://files.test/report.zip\"}");
        await(() -> message().equals(portal.getString(R.string.message_disconnected_title)));
    }
}
