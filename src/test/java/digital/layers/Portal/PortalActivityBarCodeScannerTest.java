/*
 * Drives the portal's barcode scan from the page message through the camera permission to the
 * answer posted back to the page, using Robolectric shadows for the camera, the permission dialog
 * and the main looper. Every test starts with scan, which opens a portal, posts a scanBarcode
 * message, checks that request code 35 asked for CAMERA, answers it and drains the looper. Then
 * one test feeds a synthetic QR frame and expects its text, one checks a refusal and the rejected
 * continuous mode, and one checks that the stop button cancels and closes the camera.
 */
package digital.layers.Portal;

import static android.Manifest.permission.CAMERA;
import static android.os.Looper.getMainLooper;
import static digital.layers.Portal.PortalTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.hardware.Camera;
import android.view.TextureView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.BeepManager;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.BarcodeView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PortalActivityBarCodeScannerTest {
    // A back camera; the permission answered as by the system.
    static PortalActivity scan(String payload, int result) {
        org.robolectric.shadows.ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        PortalActivity a = open("{\"appId\":\"app1\",\"title\":\"T\",\"location\":\"https://portal.test/\"}");
        post(a, "scanBarcode", payload);
        var s = shadowOf(a);
        var r = s.getLastRequestedPermission();
        assertEquals(35, r.requestCode);
        assertEquals(CAMERA, r.requestedPermissions[0]);
        if (result == 0) s.grantPermissions(CAMERA); else s.denyPermissions(CAMERA);
        a.onRequestPermissionsResult(35, new String[]{CAMERA}, new int[]{result});
        // Runs the tasks the permission callback posted, which either show the scanner or post the
        // error answer, before the caller asserts anything.
        shadowOf(getMainLooper()).idle();
        return a;
    }

    /**
     * The id is always m-scanBarcode because PortalTestSupport.post builds ids as "m-" plus the
     * type, and s is spliced in as the answer's last fields.
     */
    static void answered(PortalActivity a, String s) {
        assertEquals("window.postMessage({\"id\":\"m-scanBarcode\",\"type\":\"scanBarcode\"," + s + "}, '*')",
                shadowOf(webView(a)).getLastEvaluatedJavascript());
    }

    @Test
    public void qrCodeInFrameAnswersTextAndFormat() throws Exception {
        PortalActivity a = scan("{}", 0);
        // Robolectric on JDK 17 can't close the beep's sound file.
        ((BeepManager) getField(getField(a, "barCodeScanner"), "beepManager")).setBeepEnabled(false);
        BarcodeView v = a.findViewById(R.id.zxing_barcode_surface);
        // The preview gets a surface, then 320x240 NV21 frames.
        var t = (TextureView) v.getChildAt(0);
        t.setSurfaceTexture(new android.graphics.SurfaceTexture(0));
        t.getSurfaceTextureListener().onSurfaceTextureAvailable(t.getSurfaceTexture(), 320, 240);
        var qr = new QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, 320, 240);
        // An NV21 frame holds a full luma plane and a half-size chroma plane, so 320 * 240 * 3 / 2
        // = 115200 = 320 * 360 bytes; the chroma bytes stay zero.
        byte[] f = new byte[320 * 360];
        // Only the 76800 luma bytes are written: pixel i sits at column i % 320 and row i / 320,
        // with a dark QR module as 0 and a light one as 255.
        for (int i = 0; i < 76800; i++) f[i] = (byte) (qr.get(i % 320, i / 320) ? 0 : 255);
        // Polls for up to 500 rounds of about 10 ms, stopping early once the view reports its
        // camera closed after the decode.
        for (int i = 0; i < 500 && !v.isCameraClosed(); i++) {
            // A frame is handed to the camera's preview callback only while the preview is active.
            if (v.isPreviewActive())
                shadowOf((Camera) getField(getField(v.getCameraInstance(), "cameraManager"), "camera")).invokePreviewCallback(f);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            // The real sleep gives the scanner's background decoding time, since idling the looper
            // alone runs only main-thread tasks.
            Thread.sleep(10);
        }
        answered(a, "\"payload\":{\"text\":\"hello\",\"format\":\"QR_CODE\"}");
    }

    @Test
    public void refusedCameraOrContinuousRejects() {
        // A denied permission answers an error and never reaches the scanner.
        answered(scan("{}", -1), "\"error\":\"Camera permission denied\"");
        // Continuous mode is rejected even with the camera granted, and the scanner overlay is
        // left hidden.
        PortalActivity a = scan("{\"mode\":\"continuous\"}", 0);
        answered(a, "\"error\":\"Continuous mode not implemented.\"");
        assertFalse(a.findViewById(R.id.barcode_scanner).isShown());
    }

    @Test
    public void stopRejectsAndPausesScanner() throws Exception {
        PortalActivity a = scan("{}", 0);
        assertTrue(a.findViewById(R.id.barcode_scanner).isShown());
        // The camera instance is taken before the click so it can still be polled after the stop
        // button tears the view down.
        var c = ((BarcodeView) a.findViewById(R.id.zxing_barcode_surface)).getCameraInstance();
        a.findViewById(R.id.btnNegative).performClick();
        shadowOf(getMainLooper()).idle();
        answered(a, "\"error\":\"canceled\"");
        // The camera closes asynchronously, so this waits up to about 5 s before the final
        // assertion.
        for (int i = 0; i < 500 && !c.isCameraClosed(); i++) Thread.sleep(10);
        assertTrue(c.isCameraClosed());
    }
}
