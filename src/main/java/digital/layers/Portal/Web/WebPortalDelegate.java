/*
 * Defines the callbacks through which a web portal hands browser and page events to its host.
 * These cover file choosing, permission requests, page loading, downloads, JavaScript dialogs,
 * navigation, app installation and store review requests, and changes to the page's title, icon
 * and theme color. Barcode scanning requests arrive with an immutable options object and a
 * WebPromise.
 */
package digital.layers.Portal.Web;

import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import digital.layers.Portal.WebArchive.WebArchive;

public interface WebPortalDelegate {

    /**
     * The boolean return and the Uri array callback match the file chooser hook of
     * WebChromeClient.
     */
    boolean onShowFileChooser(
            ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams
    );
    void onPermissionRequested(PermissionRequest request);
    void onPermissionRequestedCanceled(PermissionRequest request);
    void onBeforeStartLoading(String url);
    void onLoadingFinished();
    void onDownloadRequested(Uri uri, String contentDisposition, String title);
    void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise promise);
    /**
     * The three dialog methods take the WebView's JsResult or JsPromptResult, which must be
     * confirmed or cancelled before the page script can continue.
     */
    boolean onJsAlert(String message, JsResult result);
    boolean onJsPrompt(String message, String defaultValue, JsPromptResult result);
    boolean onJsConfirm(String message, JsResult result);
    void onCloseRequested(String payload);
    void onOpenLinkRequested(Uri uri, boolean byUserAction);
    void onLayersCommandRequested(Uri uri, boolean byUserAction);
    void onOpenAppRequested(Uri uri, boolean byUserAction);
    void onGoRequested(String path);
    void onRequestAppInstallation(String appId, WebPromise promise);
    /**
     * Only this method declares a checked Exception, so callers must catch or propagate it.
     */
    void onRequestedStoreReview(String prompt) throws Exception;
    void onReloadRequested();
    void onAskUpdateWebArchiveVersion(WebArchive webArchive);
    void onTitleUpdated(String title);
    void onIconUpdated(String url);
    void onThemeColorUpdated(int color);

    /**
     * Fields are final and set once by the constructor, which does no null checks on camera or
     * mode.
     */
    public static class BarcodeScanningOptions {

        public final BarcodeScanningCamera camera;
        public final BarcodeScanningMode mode;
        public final boolean invertX;
        public final boolean invertY;

        public BarcodeScanningOptions(BarcodeScanningCamera camera, BarcodeScanningMode mode, boolean invertX, boolean invertY) {
            this.camera = camera;
            this.mode = mode;
            this.invertX = invertX;
            this.invertY = invertY;
        }

        public enum BarcodeScanningCamera {
            FRONT(1),
            BACK(0);

            /**
             * The id is fixed per constant and differs from the ordinal: BACK has ordinal 1 but id
             * 0.
             */
            public final int id;

            BarcodeScanningCamera(int id) {
                this.id = id;
            }
        }

        public enum BarcodeScanningMode {
            SINGLE,
            CONTINUOUS
        }
    }
}
