/*
 * Hosts a web portal in a WebViewBridge driven by a WebPortalController, and routes the page's
 * requests through one bottom-sheet dialog. Those requests include links, downloads, JS
 * alert/confirm/prompt, file choosing, permissions, barcode scanning, app installs and archive
 * updates. onCreate reads PortalParams from the intent, wires the dialog views, builds the
 * controller with its delegate, then the network and keyboard listeners, and only then calls
 * controller.load(). At most one DialogAction is current in mDialogAction; presentDialog replaces
 * it and refreshDialogState redraws the sheet from its input JSON while blocking or unblocking the
 * controller. Permission and activity results are dispatched by request code back to whichever
 * helper asked, and slow work runs on a single-thread executor.
 */
package digital.layers.Portal;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.OperationCanceledException;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.getcapacitor.JSObject;
import com.github.ooxi.jdatauri.DataUri;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputEditText;
import com.journeyapps.barcodescanner.BarcodeResult;

import digital.layers.Portal.Async.DialogAction;
import digital.layers.Portal.Async.MediaChooserAction;
import digital.layers.Portal.Async.PermissionAction;
import digital.layers.Portal.Async.Promise;
import digital.layers.Portal.Capacitor.LayersGeolocation;
import digital.layers.Portal.Plugins.EdgeToEdge;
import digital.layers.Portal.Web.WebPortalController;
import digital.layers.Portal.Web.WebPortalDelegate;
import digital.layers.Portal.Web.WebPromise;
import digital.layers.Portal.Web.WebViewBridge;
import digital.layers.Portal.WebArchive.WebArchive;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

public class PortalActivity extends AppCompatActivity {

    /**
     * Extra key carrying the payload from onCloseRequested back to the caller of this activity,
     * always set together with RESULT_OK.
     */
    public static final String RESULT_PAYLOAD = "layers:payload";
    /**
     * Extra key carrying the path from onGoRequested back to the caller; like RESULT_PAYLOAD it is
     * returned with RESULT_OK just before finish().
     */
    public static final String RESULT_GO_TO_PATH = "layers:goToPath";
    private final String TAG = "PortalActivity";
    /**
     * Fraction of web view opacity removed as the sheet expands: in onSlide alpha = 1 - offset *
     * 0.70, so a fully expanded sheet (offset 1) leaves the page at 0.30 and a half-open one at
     * 0.65.
     */
    private final float EXPANDED_DIM_PERCENT = .70f;
    private View mCloseBtn;
    private WebPortalController controller;
    private WebViewBridge mWebViewBridge;
    private TextInputEditText inputTextView;
    private LockableBottomSheetBehavior mBottomSheet;
    private PortalParams mPortalParams;
    private SimpleDraweeView mIconView;
    private TextView mTitleView;
    public static final int READ_WRITE_PERMISSION_REQUEST_CODE = 34;
    public static final int BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE = 35;
    /**
     * Set when the storage permission prompt is sent and cleared in its result, so repeated
     * download requests while the prompt is up do not queue further prompts.
     */
    private boolean isPermissionRequestLocked = false;
    /**
     * Set on the executor thread before a PDF is fetched and cleared in onActivityResult for
     * request code 33, so only one document viewer download runs at a time; further PDF requests
     * are dropped meanwhile.
     */
    boolean lockDocumentViewer = false;
    private NetworkListener mNetworkListener;
    /**
     * Last theme color reported by the page, starting at white; it is handed to
     * DocumentViewerActivity as the "statusBarColor" extra.
     */
    int portalStatusBarColor = Color.WHITE;
    /**
     * One worker thread, so downloads and app installs run one at a time in the order they were
     * submitted; it is shut down in onDestroy.
     */
    private final ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
    /**
     * The dialog currently shown in the bottom sheet, or null when the sheet is collapsed and the
     * page is not blocked.
     */
    private DialogAction mDialogAction = null;
    private final LayersGeolocation layersGeolocation = new LayersGeolocation(this);
    private final PortalActivityBarCodeScanner barCodeScanner = new PortalActivityBarCodeScanner(this);
    /**
     * The session is read through a supplier because field initializers run before onCreate, when
     * mPortalParams is still null; the lambda reads it only when a review is started.
     */
    private final ReviewManager reviewManager = new ReviewManager(this, () -> mPortalParams.session);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getApplication().setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        this.setTheme(getResources().getIdentifier("Layers_NoActionBar", "style", getPackageName()));
        this.setTheme(R.style.Layers_NoActionBar);

        // Fresco must be initialized before the layout with SimpleDraweeViews is inflated below,
        // and only once per process, hence the guard.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }

        setContentView(R.layout.activity_portal);
        this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray30));

        // Remote web debugging is turned on only when the app's debuggable flag bit is set.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mPortalParams = PortalParams.fromIntent(getIntent(), this);
        System.out.println(mPortalParams.location);
        // Order matters: initDialog binds the icon and title views the delegate writes to,
        // initContentWebView creates the controller that the network listener pushes its state
        // into, and the keyboard listener reads the web view's layout params.
        initDialog();
        initContentWebView();
        initNetworkListener();
        initKeyboardListener();

        // Loading starts only after every listener is attached, so the first loading, title and
        // network callbacks find their views and controller ready.
        controller.load();
        new EdgeToEdge(findViewById(R.id.rootView)).setBackgroundColor(Color.BLACK);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network callbacks are only received between onResume and onPause, so offline alerts
        // never appear while the activity is in the background.
        mNetworkListener.startListening();
    }

    @Override
    protected void onPause() {
        mNetworkListener.stopListening();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Shutting the executor down lets queued downloads or installs finish, but any task
        // submitted afterwards is refused.
        controller.destroy();
        taskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first dismisses an open dialog by rejecting it, which runs that dialog's reject
        // handlers, for example cancelling a JS alert; only with no dialog does it navigate back
        // in the page.
        if(closeDialog()) {
            return;
        }
        controller.goBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 33: document viewer
        if (requestCode == MediaChooserAction.REQUEST_CODE) {
            // The chooser consumes its own result and returns before super, so no other handler
            // sees this request code.
            MediaChooserAction.onActivityResult(resultCode, data);
            return;
        }
        // 33 is the request code used when DocumentViewerActivity is started from the PDF download
        // path; the lock is released whatever the result code is.
        if (requestCode == 33) {
            lockDocumentViewer = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PermissionAction.REQUEST_CODE) {
            // Permission requests issued by PermissionAction are handled entirely there and,
            // unlike the other codes, skip the super call below.
            PermissionAction.onRequestPermissionsResult(permissions, grantResults);
            return;
        }
        if (requestCode == MediaChooserAction.REQUEST_CODE) {
            MediaChooserAction.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == READ_WRITE_PERMISSION_REQUEST_CODE) {
            // The lock is released before re-checking, and the follow-up only informs the user if
            // access is still missing; the interrupted download itself is not restarted, so the
            // page has to request it again.
            isPermissionRequestLocked = false;
            onRequestPermissionToDownload();
        } else if (requestCode == BARCODE_SCANNER_CAMERA_PERMISSION_REQUEST_CODE) {
            barCodeScanner.onRequestPermissionsResult(permissions, grantResults);
        } else if (requestCode == LayersGeolocation.PERMISSION_REQUEST_CODE) {
            getGeolocation().onRequestPermissionsResult(permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Returns silently when both storage permissions are granted; otherwise shows an informational
     * dialog with only an OK button.
     */
    private void onRequestPermissionToDownload() {
        if(hasWriteAndReadPermission()) {
            return;
        }

        DialogAction dlg = new DialogAction().setMessage(getString(R.string.message_missing_permission_to_download));
        dlg.setPositiveAction(getString(R.string.ok));
        presentDialog(dlg);
    }

    private void requestReadAndWritePermissionToDownload() {
        // Ignores the call while a storage prompt is already pending; the lock is cleared in
        // onRequestPermissionsResult.
        if (isPermissionRequestLocked) {
            return;
        }

        isPermissionRequestLocked = true;
        ActivityCompat.requestPermissions(PortalActivity.this, new String[]{
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE},
                READ_WRITE_PERMISSION_REQUEST_CODE);
    }

    private boolean hasWriteAndReadPermission() {
        // Both read and write must be granted; either one alone counts as missing.
        final boolean writePermissionGranted = ContextCompat.checkSelfPermission(PortalActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        final boolean readPermissionGranted = ContextCompat.checkSelfPermission(PortalActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return writePermissionGranted && readPermissionGranted;
    }

    /**
     * Callable from any thread: it re-posts itself to the main thread first. The promise must be a
     * DialogAction because of the cast below. Any dialog already showing is rejected with
     * "Canceled by new dialog", so its reject handlers run before the new one takes its place.
     */
    public void presentDialog(Promise promise) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(() -> presentDialog(promise));
            return;
        }
        if (mDialogAction != null) {
            mDialogAction.reject(new Exception("Canceled by new dialog"));
        }
        mDialogAction = (DialogAction) promise;
        // The identity check keeps a dialog that finishes after being replaced from clearing or
        // collapsing its successor; only the current dialog resets the sheet and hides the soft
        // keyboard.
        mDialogAction.addFinishHandler((p, result, input) -> {
            if (mDialogAction == p) {
                mDialogAction = null;
                refreshDialogState();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
            }
        });

        refreshDialogState();
    }

    private boolean closeDialog() {
        // Returns whether a dialog was open, letting onBackPressed know the back press was
        // consumed.
        if(mDialogAction == null) {
            return false;
        }

        mDialogAction.reject(new Exception("closed"));
        return true;
    }

    /**
     * Redraws the sheet from the current dialog's input JSON on the main thread. With no dialog it
     * collapses the sheet and unblocks the page; otherwise it fills message, title, subtitle,
     * buttons, icon, text input and scanner view, then expands the sheet and blocks the page.
     */
    private void refreshDialogState() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(this::refreshDialogState);
            return;
        }

        if (mDialogAction == null) {
            mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
            controller.setBlocked(false);
            return;
        }

        JSObject input = mDialogAction.getInput();
        if (input.has("message")) {
            // The message is rendered as HTML, so markup in it is styled rather than shown
            // literally.
            Spanned htmlMessage = Html.fromHtml(input.getString("message"));
            ((TextView) findViewById(R.id.message)).setText(htmlMessage);
            findViewById(R.id.message).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.message).setVisibility(View.GONE);
        }

        PortalUtil.setTextOrHide(this, R.id.actionTitle, input.getString("title"));
        PortalUtil.setTextOrHide(this, R.id.actionSubtitle, input.getString("subtitle"));
        PortalUtil.setTextOrHide(this, R.id.btnNegative, input.getString("btnNegative"));
        PortalUtil.setTextOrHide(this, R.id.btnPositive, input.getString("btnPositive"));

        // The header row with icon is shown only when a title or subtitle exists; an icon on its
        // own is not displayed.
        if (input.has("subtitle") || input.has("title")) {
            findViewById(R.id.actionGroup).setVisibility(View.VISIBLE);
            SimpleDraweeView iconView = findViewById(R.id.actionIcon);
            // The icon may be stored as an integer resource id, drawn as the view's background
            // with the image cleared, or as a string URI loaded as the image with the background
            // cleared; the integer form is tried first.
            Integer iconResourceId = input.getInteger("icon", null);
            if (iconResourceId != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setActualImageResource(0);
                iconView.setBackgroundResource(input.getInteger("icon"));

            } else if (input.getString("icon", null) != null) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageURI(input.getString("icon"));
                iconView.setBackground(null);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.actionGroup).setVisibility(View.GONE);
        }


        // When text input is requested, the field is pre-filled with defaultInputText or emptied
        // so text from an earlier prompt never leaks in, and the keyboard is forced open.
        if (input.has("showInputText") && input.getBool("showInputText")) {
            findViewById(R.id.inputTextGroup).setVisibility(View.VISIBLE);
            if (input.has("defaultInputText")) {
                inputTextView.setText(input.getString("defaultInputText"));
            } else {
                inputTextView.setText("");
            }
            inputTextView.requestFocus();
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } else {
            inputTextView.clearFocus();
            findViewById(R.id.inputTextGroup).setVisibility(View.GONE);
        }

        // Only dialogs of type BarcodeScanning show the scanner view inside the sheet.
        if(mDialogAction.type == DialogAction.Type.BarcodeScanning) {
            findViewById(R.id.barcode_scanner).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.barcode_scanner).setVisibility(View.GONE);
        }

        mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        // While a dialog is open the controller is blocked, so the page cannot be used until the
        // dialog is resolved or rejected.
        controller.setBlocked(true);
    }

    private void initContentWebView() {
        mWebViewBridge = findViewById(R.id.contentWebview);

        controller = new WebPortalController(this, mPortalParams, mWebViewBridge, new WebPortalDelegate() {
            @Override
            public void onBeforeStartLoading(String reason) {
                // The page is hidden behind the progress bar until onLoadingFinished swaps them
                // back.
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                mWebViewBridge.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFinished() {
                findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
                mWebViewBridge.setVisibility(View.VISIBLE);
            }

            @Override
            public void onIconUpdated(String faviconUrl) {
                Log.i(TAG, "onIconUpdated: " + faviconUrl);
                mIconView.setImageURI(Uri.parse(faviconUrl));
            }

            @Override
            public void onTitleUpdated(String title) {
                // A missing page title falls back to the default portal title; it is applied both
                // to the activity title and to the header view.
                if (title == null) title = getString(R.string.default_portal_title);
                setTitle(title);
                mTitleView.setText(title);
                Log.i(TAG, "onTitleUpdated: " + title);
            }

            @Override
            public void onThemeColorUpdated(int color) {
                // Stored so a later document viewer can match the page's status bar color.
                portalStatusBarColor = color;
                PortalUtil.setStatusBarColor(PortalActivity.this, color);
            }


            @Override
            public void onOpenAppRequested(Uri uri, boolean byUserAction) {
                Log.i(TAG, "onSpecialLinkOpenRequested: " + uri + (byUserAction ? " (gesture)" : " (no gesture)"));
                Intent webIntent = new Intent();
                webIntent.setAction(Intent.ACTION_VIEW);
                webIntent.setData(uri);
                try {
                    PortalActivity.this.startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens " + uri);
                }
            }

            @Override
            public void onOpenLinkRequested(final Uri uri, boolean byUserAction) {
                Log.i(TAG, "onLinkOpenRequested: " + uri + (byUserAction ? " (gesture)" : " (no gesture)"));

                DialogAction dlg = new DialogAction()
                        .setMessage(getString(R.string.message_continue_with_external_link))
                        .setIcon(R.drawable.ic_link)
                        .setTitle(uri.getScheme() + "://" + uri.getHost())
                        .setSubtitle(getString(R.string.will_be_open_in_browser))
                        .setNegativeAction(getString(R.string.stay_here))
                        .setPositiveAction(getString(R.string.ok));

                dlg.addResolveHandler((promise, input) -> onOpenAppRequested(uri, true));

                presentDialog(dlg);
            }

            @Override
            public void onDownloadRequested(Uri uri, String contentDispositionValue, String title) {

                // All download handling runs on the worker thread; the dialogs it raises are safe
                // to present from here because presentDialog hops to the main thread itself.
                taskExecutor.execute(() -> {
                    Log.i(TAG, "onDownloadRequested: " + uri);

                    String filename, mimetype, extension;
                    // Name and type come from three sources in turn: a title containing a dot
                    // gives the extension after the last dot ("report.v2.pdf" gives "pdf"); a
                    // data: URI gives mime and filename, defaulting to "file." plus the mapped
                    // extension ("image/png" gives "file.png"); otherwise both are guessed from
                    // the URL and Content-Disposition.
                    if (title != null && title.contains(".")) {
                        extension = title.substring(title.lastIndexOf(".") + 1);
                        filename = title;
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    } else if (UriUtil.isDataUri(uri)) {
                        DataUri du = DataUri.parse(uri.toString(), Charset.defaultCharset());
                        mimetype = du.getMime();
                        filename = du.getFilename();
                        extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);
                        if (filename == null) {
                            filename = "file." + extension;
                        }
                    } else {
                        extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                        mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                        filename = URLUtil.guessFileName(uri.toString(), contentDispositionValue, extension);
                    }

                    // Downloads are refused while offline, with a dialog explaining why.
                    if(!mNetworkListener.isConnected()) {
                        DialogAction dlgAction = new DialogAction().setMessage(getString(R.string.message_disconnected_title));
                        dlgAction.setPositiveAction(getString(R.string.ok));
                        presentDialog(dlgAction);
                        return;
                    }

                    // Storage permission is only checked on Android 9 (API 28) and below; on newer
                    // versions this step is skipped.
                    boolean shouldCheckPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;

                    if (shouldCheckPermission && !hasWriteAndReadPermission()) {
                        requestReadAndWritePermissionToDownload();
                        return;
                    }

                    // Anything that is not a PDF goes to the system download path after a
                    // confirmation dialog; declining does nothing. Its subtitle is the file label
                    // plus the upper-cased extension, so "zip" shows as the label followed by
                    // "ZIP".
                    if (!Objects.equals(extension, "pdf")) {
                        // Copied into a new local because filename is assigned in several branches
                        // and so cannot be captured by the lambda below.
                        String downloadFileName = filename;
                        presentDialog(new DialogAction()
                                .setMessage(getString(R.string.message_download))
                                .setIcon(R.drawable.ic_cloud_download)
                                .setTitle(title)
                                .setSubtitle(extension == null ? null : getString(R.string.file) + extension.toUpperCase())
                                .setNegativeAction(getString(R.string.cancel))
                                .setPositiveAction(getString(R.string.download))
                                .addResolveHandler((promise, o) -> DownloadUtil.startDownload(PortalActivity.this, uri.toString(), downloadFileName)));
                        return;
                    }

                    // A PDF request arriving while another is downloading or being viewed is
                    // dropped without notice.
                    if (lockDocumentViewer) {
                        return;
                    }

                    lockDocumentViewer = true;
                    NotificationCompat.Builder notificationBuilder = DownloadUtil.createDownloadNotificationBuilder(PortalActivity.this, filename);
                    // Random id in the range 1000 to 9999 so that concurrent notifications do not
                    // overwrite each other; the progress bar is indeterminate since no size is
                    // known.
                    int notificationId = ThreadLocalRandom.current().nextInt(1000, 10000);
                    notificationBuilder.setContentText(getString(R.string.downloading_file))
                            .setProgress(0, 0, true);

                    DownloadUtil.notify(notificationId, notificationBuilder, PortalActivity.this);

                    // The file is fetched synchronously on this worker thread; the notification is
                    // cancelled only after the call returns, and the saved file is then opened in
                    // DocumentViewerActivity for result 33.
                    Uri savedFile = DownloadUtil.downloadFile(PortalActivity.this, uri.toString(), filename);
                    DownloadUtil.cancelNotification(notificationId, PortalActivity.this);

                    Intent i = new Intent(getApplicationContext(), DocumentViewerActivity.class);
                    i.putExtra("viewerUri", savedFile.toString());
                    i.putExtra("viewerMimetype", mimetype);
                    i.putExtra("fileExtension", extension);
                    i.putExtra("fileName", filename);
                    i.putExtra("statusBarColor", portalStatusBarColor);
                    PortalActivity.this.startActivityForResult(i, 33);
                });
            }

            @Override
            public void onRequestedStoreReview(String prompt) throws Exception {
                Log.i(TAG, "onRequestedStoreReview");
                // Only portals whose features include "request-review" may start a review; others
                // get an exception thrown back to the caller.
                if(!mPortalParams.features.contains("request-review")) {
                    throw new Exception("Review can only be called by an app with permissions");
                }

                reviewManager.init();
            }

            @Override
            public void onRequestAppInstallation(String appInputId, WebPromise promise) {
                try {
                    LayersApiClient client = new LayersApiClient(getApplicationContext());

                    LayersApiClient.AppPublicInfo app = client.getAppPublicInfo(appInputId);
                    String appName = app.getDisplayName();

                    presentDialog(new DialogAction()
                            .setTitle(getString(R.string.install_app_title) + appName)
                            .setMessage(getString(R.string.install_app_text))
                            .setPositiveAction(getString(R.string.confirm))
                            .setNegativeAction(getString(R.string.cancel))
                            .addResolveHandler((p, o) -> {
                                taskExecutor.execute(() -> {
                                    try {
                                        client.installApp(appInputId);
                                        promise.resolve(true);
                                    } catch (IOException ie) {
                                        promise.reject(new IOException(getString(R.string.unable_to_install_app) + appInputId));
                                    }
                                });
                            }).addRejectHandler((p, o) -> {
                                promise.resolve(false);
                            }));
                } catch (IOException ie) {
                    promise.reject(new IOException(getString(R.string.unable_to_recover_app_info) + appInputId));
                }
            }

            @Override
            public boolean onJsAlert(String message, JsResult result) {
                presentDialog(new DialogAction()
                        .setMessage(message)
                        .setPositiveAction(getString(R.string.confirm))
                        .addRejectHandler((promise, e) -> result.cancel())
                        .addResolveHandler((promise, input) -> result.confirm()));

                return true;
            }

            @Override
            public boolean onJsConfirm(String message, JsResult result) {
                presentDialog(new DialogAction()
                        .setMessage(message)
                        .setNegativeAction(getString(R.string.cancel))
                        .setPositiveAction(getString(R.string.confirm))
                        .addRejectHandler((promise, e) -> result.cancel())
                        .addResolveHandler((promise, input) -> result.confirm()));

                return true;
            }

            @Override
            public boolean onJsPrompt(String message, String defaultValue, JsPromptResult result) {
                // The positive button resolves with the typed text when the input field is shown,
                // so input.toString() is what the page receives; any other ending cancels the
                // prompt.
                presentDialog(new DialogAction()
                        .withInputText(defaultValue)
                        .setMessage(message)
                        .setNegativeAction(getString(R.string.cancel))
                        .setPositiveAction(getString(R.string.confirm))
                        .addRejectHandler((promise, e) -> result.cancel())
                        .addResolveHandler((promise, input) -> result.confirm(input.toString())));
                return true;
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return ((MediaChooserAction) new MediaChooserAction(PortalActivity.this, fileChooserParams)
                        .addRejectHandler((p, e) -> {
                            filePathCallback.onReceiveValue(null);
                            if (!(e instanceof OperationCanceledException)) {
                                presentDialog(new DialogAction().setMessage(getString(R.string.message_failed_select_file))
                                        .setPositiveAction(getString(R.string.ok)));
                            }
                        })
                        .addResolveHandler((p, o) -> filePathCallback.onReceiveValue((Uri[]) o)))
                        .checkAndRun();
            }

            @Override
            public void onPermissionRequested(PermissionRequest request) {
                // The request's origin host must be a trusted domain; anything else is denied at
                // once with an informational dialog and never reaches the permission flow.
                String domain = request.getOrigin().getHost();
                if (!mPortalParams.isTrustedDomain(domain)) {
                    request.deny();
                    presentDialog(new DialogAction()
                            .setMessage(getString(R.string.message_blocked_resource_origin))
                            .setPositiveAction(getString(R.string.ok)));
                    return;
                }

                // Web resources are mapped to Android permissions. Granted ones are remembered as
                // "grantedPermissions/<permission>" = "yes" and mapped back to resources for
                // grant(); denial or dismissal denies the whole request.
                List<String> requestedPermissions = PermissionAction.webViewResourceToPermissions(Arrays.asList(request.getResources()));
                PermissionAction action = new PermissionAction(PortalActivity.this, requestedPermissions);
                action.addRejectHandler((p, e) -> {
                            request.deny();
                        })
                        .addResolveHandler((p, o) -> {
                            List<String> grantedPermissions = (List<String>) o;
                            for (String permission : grantedPermissions) {
                                mPortalParams.setPreference("grantedPermissions/" + permission, "yes");
                            }
                            List<String> grantedResources = PermissionAction.permissionToWebViewResources(grantedPermissions);
                            request.grant(grantedResources.toArray(new String[grantedResources.size()]));
                        });

                // The dialog is skipped only when every requested permission was stored as granted
                // earlier; one new permission among several (say a microphone alongside a known
                // camera) is enough to ask again.
                boolean needsConfirmation = false;
                for (String permission : requestedPermissions) {
                    if (!mPortalParams.getPreferenceBool("grantedPermissions/" + permission)) {
                        needsConfirmation = true;
                        break;
                    }
                }

                if (needsConfirmation) {
                    presentDialog(action.buildDialog());
                } else {
                    action.resolve(requestedPermissions);
                }
            }

            @Override
            public void onPermissionRequestedCanceled(PermissionRequest request) {
                if(mDialogAction == null)  return;
                // A cancel from the page only closes the current dialog when it is a permission
                // request; any other dialog is left open.
                if (mDialogAction.type == DialogAction.Type.PermissionRequest) {
                    mDialogAction.reject(new Exception("Permission request canceled"));
                }
            }

            @Override
            public void onLayersCommandRequested(Uri uri, boolean byUserAction) {

            }

            @Override
            public void onCloseRequested(String payload) {
                Log.i(TAG, "onCloseRequested: " + payload);
                // A close arriving while the activity is already finishing is ignored, so the
                // first payload stays the result.
                if (isFinishing())
                    return;

                Intent returnIntent = new Intent().putExtra(RESULT_PAYLOAD, payload);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onGoRequested(String path) {
                Intent returnIntent = new Intent().putExtra(RESULT_GO_TO_PATH, path);
                setResult(RESULT_OK, returnIntent);
                finish();
            }

            @Override
            public void onReloadRequested() {
                controller.load();
            }

            @Override
            public void onStartBarcodeScanning(String message, BarcodeScanningOptions options, WebPromise webPromise) {
                // The dialog is built once per scan as a field of the callback: onStart shows it,
                // a scan result resolves it with text and format, and a failure or the stop button
                // rejects it, which rejects the web promise and stops the scanner.
                barCodeScanner.scan(options, new PortalActivityBarCodeScanner.Callback() {
                    final Promise<JSObject> dialogPromise = new DialogAction()
                            .setMessage(message)
                            .setNegativeAction("Parar")
                            .setType(DialogAction.Type.BarcodeScanning)
                            .addRejectHandler((p2, e) -> {
                                webPromise.reject(e);
                                barCodeScanner.stop();
                            })
                            .addResolveHandler((p2, o2) -> {
                                webPromise.resolve(o2);
                            });

                    @Override
                    public void onStart() {
                        presentDialog(dialogPromise);
                    }

                    @Override
                    public void onSuccess(BarcodeResult result) {
                        JSObject json = new JSObject();
                        json.put("text", result.getText());
                        json.put("format", result.getBarcodeFormat().toString());
                        dialogPromise.resolve(json);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        dialogPromise.reject(e);
                    }
                });
            }

            @Override
            public void onAskUpdateWebArchiveVersion(WebArchive newArchive) {
                // Accepting reloads the controller with the new archive; choosing later simply
                // dismisses the dialog and keeps the current version.
                presentDialog(new DialogAction()
                        .setMessage(getString(R.string.new_version_install))
                        .setNegativeAction(getString(R.string.next_time))
                        .setPositiveAction(getString(R.string.now))
                        .addResolveHandler((p, o) -> {
                            controller.load(newArchive, null);
                        }));
            }
        });
    }

    private void initNetworkListener() {
        // Reports connectivity changes to the controller. Regaining the network closes only a
        // network-type dialog. Losing it shows an alert only while the controller is offline and
        // at most once per 60000 ms: a drop at 0 s alerts, one at 30 s is silent, one at 61 s
        // alerts again. lastAlertShown starts at 0, so the first drop always qualifies.
        mNetworkListener = new NetworkListener(this) {
            final long ALERT_OFFLINE_PERIOD = 60 * 1000;
            long lastAlertShown = 0;
            @Override
            public void onAvailable() {
                controller.setNetworkConnected(true);

                if(mDialogAction == null)  {
                    return;
                }
                if (mDialogAction.type == DialogAction.Type.Network) {
                    mDialogAction.reject(new Exception("network is available"));
                }
            }

            @Override
            public void onUnavailable() {
                controller.setNetworkConnected(false);

                long now = System.currentTimeMillis();
                boolean shouldShowAlert = (now -lastAlertShown) > ALERT_OFFLINE_PERIOD;

                if (!controller.isOffline() || !shouldShowAlert) {
                    return;
                }

                lastAlertShown = now;

                DialogAction dlgAction = new DialogAction().setType(DialogAction.Type.Network)
                        .setMessage(getString(R.string.message_disconnected))
                        .setIcon(R.drawable.ic_wifi_slash)
                        .setTitle(getString(R.string.message_disconnected_title));

                dlgAction.setPositiveAction(getString(R.string.keep_like_this));

                presentDialog(dlgAction);
            }
        };
        // The initial state is pushed right away so the controller knows it before load() and
        // before any change callback.
        controller.setNetworkConnected(mNetworkListener.isConnected());
    }

    private void initDialog() {
        mCloseBtn = findViewById(R.id.close);
        mIconView = findViewById(R.id.portalIcon);
        mTitleView = findViewById(R.id.portalTitle);
        TextView descriptionView = findViewById(R.id.portalSubTitle);

        View bottomSheet = findViewById(R.id.bottomSheet);
        inputTextView = findViewById(R.id.dialogInputText);

        // The portal description is shown only when it is non-null and not blank after trimming.
        if(mPortalParams.description != null && !mPortalParams.description.trim().equals("")) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(mPortalParams.description);
        }else{
            descriptionView.setVisibility(View.GONE);
        }

        // The cast requires the layout to attach a LockableBottomSheetBehavior to the sheet.
        // Hideable must be true because the keyboard listener moves the sheet to STATE_HIDDEN.
        mBottomSheet = (LockableBottomSheetBehavior) BottomSheetBehavior.from(bottomSheet);
        mBottomSheet.setLocked(true);
        mBottomSheet.setHideable(true);
        mBottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {}

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, so at 0.5 the close
                // button is half faded and the page is at 0.65 opacity.
                mCloseBtn.setAlpha(1 - slideOffset);
                mWebViewBridge.setAlpha(1.0f - (slideOffset * EXPANDED_DIM_PERCENT));
            }
        });

        mCloseBtn.setOnClickListener(v -> {
            if (mDialogAction == null) {
                controller.close();
            }
            // else the user has to solve the dialog (like requesting permissions)
        });

        // Negative rejects the current dialog; with no dialog it just re-syncs the sheet to the
        // collapsed state.
        findViewById(R.id.btnNegative).setOnClickListener(v -> {
            if (mDialogAction != null) {
                mDialogAction.reject(new Exception("canceled"));
            } else {
                refreshDialogState();
            }
        });

        // Positive resolves with the typed text when the dialog shows a text field, otherwise with
        // true; with no dialog it re-syncs the sheet like the negative button.
        findViewById(R.id.btnPositive).setOnClickListener(v -> {
            if (mDialogAction != null) {
                if (mDialogAction.getInput().getBoolean("showInputText", false)) {
                    String inputText = inputTextView.getText().toString();
                    mDialogAction.resolve(inputText);
                } else {
                    mDialogAction.resolve(true);
                }
            } else {
                refreshDialogState();
            }
        });

    }

    /**
     * The web view's bottom margin is captured once at setup. An open dialog keeps the sheet
     * expanded and the margin intact. With no dialog, a visible keyboard hides the sheet and drops
     * the margin to 0 so the page uses the freed space, and a hidden keyboard collapses the sheet
     * and restores the margin.
     */
    private void initKeyboardListener() {
        View activityRootView = findViewById(R.id.rootView);
        final KeyboardListener listener = new KeyboardListener(activityRootView);
        int originalBottomMargin = ((ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams()).bottomMargin;
        listener.addListener((keyboardVisible) -> {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mWebViewBridge.getLayoutParams();
            if (mDialogAction != null) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
                layoutParams.bottomMargin = originalBottomMargin;
            } else if (keyboardVisible) {
                mBottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
                layoutParams.bottomMargin = 0;
            } else {
                mBottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
                layoutParams.bottomMargin = originalBottomMargin;
            }
            // The modified layout params must be set back for the margin change to take effect.
            mWebViewBridge.setLayoutParams(layoutParams);
        });
    }

    /**
     * Also used by onRequestPermissionsResult to pass geolocation permission results back to this
     * instance.
     */
    public LayersGeolocation getGeolocation() {
        return layersGeolocation;
    }

}
