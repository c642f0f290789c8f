/*
 * Checks what PortalActivity does with the page it hosts: filling its header from the open
 * options, showing JavaScript dialogs in a bottom sheet, remembering a camera grant per portal and
 * origin, passing a picked file back, reporting network loss and telling the main app's bridge
 * about a close. Every portal is opened through PortalTestSupport.open, and the tests call the
 * WebView's chrome client directly, as the WebView would, then drain the main looper before
 * checking views and results.
 */
package digital.layers.Portal;

import static android.Manifest.permission.CAMERA;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static digital.layers.Portal.PortalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityTest {
    static final String LOC = "https://portal.test/";

    /**
     * extra is spliced in raw just before the closing brace, so a non-empty value must begin with
     * a comma.
     */
    static PortalActivity portal(String extra) {
        return open("{\"appId\":\"app1\",\"title\":\"T\",\"description\":\"D\",\"icon\":\"" + LOC
                + "i.png\",\"location\":\"" + LOC + "\"" + extra + "}");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int sheet(Activity a) {
        return BottomSheetBehavior.from(a.findViewById(R.id.bottomSheet)).getState();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebChromeClient chrome(PortalActivity a) {
        return shadowOf(webView(a)).getWebChromeClient();
    }

    @Test
    public void opensWithTitleDescriptionIconAndLoadsLocation() {
        PortalActivity a = portal("");
        assertEquals("T", text(a, R.id.portalTitle));
        assertEquals("D", text(a, R.id.portalSubTitle));
        assertTrue(((com.facebook.drawee.view.SimpleDraweeView) a.findViewById(R.id.portalIcon))
                .getController().toString().contains(LOC + "i.png"));
        assertEquals(LOC, shadowOf(webView(a)).getLastLoadedUrl());
    }

    @Test
    public void jsDialogsShowInSheetAndBackClosesDialogNotPage() {
        PortalActivity a = portal("");
        List<Object> got = new ArrayList<>();
        // Records what each dialog returned: the entered text for a prompt, otherwise the boolean
        // result.
        JsResult.ResultReceiver r = res -> got.add(res instanceof JsPromptResult
                ? ((JsPromptResult) res).getStringResult() : res.getResult());
        // The default "x" must appear in the input field, and the sheet must expand to hold the
        // dialog.
        chrome(a).onJsPrompt(webView(a), LOC, "Nome?", "x", new JsPromptResult(r));
        idle();
        assertEquals("Nome?", text(a, R.id.message));
        assertEquals("x", text(a, R.id.dialogInputText));
        assertEquals(STATE_EXPANDED, sheet(a));
        ((TextView) a.findViewById(R.id.dialogInputText)).setText("Ana");
        a.findViewById(R.id.btnPositive).performClick();
        // The alert's positive click adds true to the list, after "Ana" from the prompt.
        chrome(a).onJsAlert(webView(a), LOC, "Oi", new JsResult(r));
        a.findViewById(R.id.btnPositive).performClick();
        JsResult confirm = new JsResult(r);
        chrome(a).onJsConfirm(webView(a), LOC, "Sair?", confirm);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnNegative).getVisibility());
        // Back must cancel the open confirm and collapse the sheet rather than finish the
        // activity.
        a.onBackPressed();
        idle();
        assertTrue(shadowOf(confirm).wasCancelled());
        // The cancelled confirm adds no entry, so only the prompt's text and the alert's true are
        // listed.
        assertEquals(Arrays.asList("Ana", true), got);
        assertEquals(STATE_COLLAPSED, sheet(a));
        assertFalse(a.isFinishing());
    }

    static PermissionRequest camera(String origin, List<String> got) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] res) { got.add(res[0]); }
            public void deny() { got.add("deny"); }
        };
    }

    @Test
    public void cameraAskedOnceForTrustedPortalAndDeniedToUntrustedOrigin() {
        PortalActivity a = portal("");
        List<String> got = new ArrayList<>();
        // The first request from the portal's own origin shows a sheet, and its positive button
        // asks Android for CAMERA with request code 31.
        chrome(a).onPermissionRequest(camera("https://portal.test", got));
        idle();
        a.findViewById(R.id.btnPositive).performClick();
        assertEquals(31, shadowOf(a).getLastRequestedPermission().requestCode);
        a.onRequestPermissionsResult(31, new String[] {CAMERA}, new int[] {0});
        // remembered: granted without asking again
        chrome(a).onPermissionRequest(camera("https://portal.test", got));
        // An origin other than the portal's location is denied, and the sheet shows the
        // blocked-origin message.
        chrome(a).onPermissionRequest(camera("https://evil.test", got));
        idle();
        String grant = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
        assertEquals(Arrays.asList(grant, grant, "deny"), got);
        assertEquals(a.getString(R.string.message_blocked_resource_origin), text(a, R.id.message));
        // another portal asks again
        PortalActivity b = open("{\"appId\":\"app2\",\"title\":\"B\",\"location\":\"" + LOC + "\"}");
        chrome(b).onPermissionRequest(camera("https://portal.test", got));
        idle();
        assertEquals(3, got.size());
        assertEquals(STATE_EXPANDED, sheet(b));
    }

    @Test
    public void pickedFileReachesPage() {
        PortalActivity a = portal("");
        Uri[][] got = {null};
        // Returning true means the portal took over the chooser, so the callback has to be
        // answered later from the activity result.
        assertTrue(chrome(a).onShowFileChooser(webView(a), v -> got[0] = v, new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[0]; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        }));
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/1");
        // A RESULT_OK whose data holds one Uri must reach the page as a one-element array.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, got[0]);
    }

    @Test
    public void networkLossFromArchiveShowsDisconnectedUntilReturn() throws Exception {
        MockWebServer server = new MockWebServer();
        // The archive's main resource is the base64 of "<p>", served as HTML for the portal's
        // location.
        String html = Base64.getEncoder().encodeToString("<p>".getBytes());
        server.enqueue(new MockResponse().setBody("{\"mainResource\":{\"url\":\"" + LOC
                + "\",\"mimeType\":\"text/html\",\"textEncoding\":\"utf-8\",\"data\":\"" + html + "\"},\"subresources\":[]}"));
        PortalActivity a = portal(",\"baseLocation\":\"" + server.url("/a") + "\",\"features\":[\"webarchive\"]");
        // Waits up to about 5 s for the archive to be fetched on another thread and the location
        // loaded.
        for (int i = 0; i < 500 && !LOC.equals(shadowOf(webView(a)).getLastLoadedUrl()); i++) {
            Thread.sleep(10);
            idle();
        }
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        // Every registered network callback is told the network was lost, so whichever one the
        // portal registered sees it.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onLost(cm.getActiveNetwork());
        }
        idle();
        assertEquals(a.getString(R.string.message_disconnected_title), text(a, R.id.actionTitle));
        assertEquals(STATE_EXPANDED, sheet(a));
        // Restoring the network through the same callbacks must collapse the disconnected sheet
        // again.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(cm.getActiveNetwork());
        }
        idle();
        assertEquals(STATE_COLLAPSED, sheet(a));
        server.shutdown();
    }

    @Test
    public void closeButtonNotifiesLayersPortalAndFinishes() {
        PortalActivity a = portal("");
        // Registers a close listener on the main app's LayersPortal bridge, so the close can be
        // seen in the main WebView's JavaScript.
        education.layers.app.StartApp.call(main, "LayersPortal", "addListener", "{\"eventName\":\"close\"}");
        a.findViewById(R.id.close).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript().contains("\"appId\":\"app1\""));
    }
}
