/*
 * Runs one-shot QR and Code 128 scanning for a PortalActivity with a decorated zxing barcode view
 * from the activity's layout. scan stores the options and callback and asks for camera permission.
 * The activity must pass the permission result to onRequestPermissionsResult, which either starts
 * the scan or reports failure. The view is set up lazily on the first scan and reused afterwards,
 * and stop pauses it only once it exists.
 */
package digital.layers.Portal;

import android.Manifest;
import android.content.pm.PackageManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.DefaultDecoderFactory;

import digital.layers.Portal.Web.WebPortalDelegate;

import java.util.Arrays;
import java.util.List;

public class PortalActivityBarCodeScanner {
    private final PortalActivity activity;
    private DecoratedBarcodeView barcodeView;
    private BeepManager beepManager;
    private boolean barcodeScannerInitialized = false;
    private Callback callback;
    private WebPortalDelegate.BarcodeScanningOptions options;

    public PortalActivityBarCodeScanner(PortalActivity activity) {
        this.activity = activity;
    }

    /**
     * Called on the UI thread from startScan. The flag makes the view lookup, decoder formats and
     * beep manager happen once per instance.
     */
    private void initBarcodeScanner() {
        if (barcodeScannerInitialized) {
            return;
        }
        beepManager = new BeepManager(activity);
        barcodeView = activity.findViewById(R.id.barcode_scanner);
        List<BarcodeFormat> formats = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128 );
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formats));
        // Clears the view's default status text.
        barcodeView.setStatusText("");
        barcodeScannerInitialized = true;
    }

    public void scan(WebPortalDelegate.BarcodeScanningOptions options, Callback callback) {
        this.options = options;
        this.callback = callback;
        activity.requestPermissions(new String[] {Manifest.permission.CAMERA}, PortalActivity.BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE);
    }

    private void startScan() {
        if (this.options.mode == WebPortalDelegate.BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS) {
            // TODO: implement continuous mode
            callback.onFailure(new Exception("Continuous mode not implemented."));
            return;
        }
        // onStart fires before the view is prepared, on whatever thread delivered the permission
        // result.
        callback.onStart();
        this.activity.runOnUiThread(() -> {
            initBarcodeScanner();
            // A scale of -1 mirrors the preview along that axis.
            this.barcodeView.setScaleX(options.invertX ? -1.0f : 1.0f);
            this.barcodeView.setScaleY(options.invertY ? -1.0f : 1.0f);
            BarcodeCallback barcodeCallback = new BarcodeCallback() {
                @Override
                public void barcodeResult(BarcodeResult result) {
                    // A result with no decoded text is dropped without pausing or notifying the
                    // callback.
                    if(result.getText() == null) {
                        return;
                    }
                    // Waits for the camera to pause before beeping and handing the result to the
                    // callback.
                    barcodeView.pauseAndWait();
                    beepManager.playBeepSoundAndVibrate();
                    callback.onSuccess(result);
                }

                @Override
                public void possibleResultPoints(List<ResultPoint> resultPoints) {

                }
            };
            // The requested camera id is applied when the camera opens, so the view is paused
            // before the change and resumed after it.
            this.barcodeView.pauseAndWait();
            this.barcodeView.getCameraSettings().setRequestedCameraId(this.options.camera.id);
            this.barcodeView.resume();
            this.barcodeView.decodeSingle(barcodeCallback);
        });
    }

    /**
     * Only the first grant result is checked because scan requests CAMERA alone. An empty array,
     * as from a cancelled request, counts as denial.
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
        else {
            callback.onFailure(new Exception("Camera permission denied"));
        }
    }

    public void stop() {
        if (barcodeScannerInitialized) {
            this.barcodeView.pause();
        }
    }

    public interface Callback {
        void onSuccess(BarcodeResult result);
        void onFailure(Exception e);
        void onStart();
    }
}
