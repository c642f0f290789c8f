/*
 * Drives one WebView that shows a portal page. It configures the view, decides which navigations
 * stay inside it, serves pages from an offline web archive when one is loaded, and exposes named
 * native methods that the page calls through the bridge. Loading starts with load(), which arms a
 * 30-second timeout and then either asks the WebArchiveStore for an archive or loads
 * params.location directly. A load ends through onPageFinished, the page's "ready" call or the
 * timeout; the timeout shows the bundled error page instead. The webArchive field is shared
 * between the load paths and request interception, and finishedLoading is shared between the page
 * callbacks and the timeout.
 */
package digital.layers.Portal.Web;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import com.facebook.common.util.UriUtil;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import digital.layers.Portal.Capacitor.LayersCore;
import digital.layers.Portal.Capacitor.LayersPortal;
import digital.layers.Portal.PortalActivity;
import digital.layers.Portal.PortalParams;
import digital.layers.Portal.PortalUtil;
import digital.layers.Portal.R;
import digital.layers.Portal.Web.WebPortalDelegate.BarcodeScanningOptions;
import digital.layers.Portal.WebArchive.WebArchive;
import digital.layers.Portal.WebArchive.WebArchiveStore;
import digital.layers.Portal.WebArchive.WebResource;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPortalController {
    private static final String TAG = "WebPortalController";
    /**
     * Bundled error page; goToErrorPage appends an appIcon query to it, which is why
     * onPageFinished recognises it by prefix rather than by equality.
     */
    private static final String ASSET_ERROR_PAGE = "file:///android_asset/public/portalOnError.html";

    /**
     * Request header that marks the archive's main request; shouldInterceptRequest only checks
     * that the key is present, and the value is "yes; " followed by the main resource URL.
     */
    public static final String HEADER_X_WEBARCHIVE_MAIN = "x-webarchive-main";
    private static final String PORTAL_INFO_PLATFORM = "android";
    /**
     * Read with TimeUnit.SECONDS in setTimeout.
     */
    private static final long LOADING_TIMEOUT = 30; // seconds

    private static final String PORTAL_INFO_PLACEMENT = "mobile:launcher";
    /**
     * Appended after a space to the WebView's default user agent in initWebViewSettings.
     */
    private static final String USER_AGENT_TAG = "LayersPortal Android";

    private final PortalActivity ctx;
    private final PortalParams params;
    private final WebViewBridge webView;
    private final WebPortalDelegate delegate;
    private WebChromeClient webChromeClient;
    private WebViewClient webViewClient;
    private DownloadListener webDownloadListener;
    /**
     * When true, the touch listener returns true, so it consumes every touch and the page receives
     * none.
     */
    private boolean blockedUI = false;
    /**
     * Last value given to setNetworkConnected; it is read again when the posted update runs on the
     * main thread.
     */
    private boolean networkConnected = true;
    /**
     * Single background thread used only to schedule the loading timeout; destroy shuts it down.
     */
    private final ScheduledExecutorService scheduledTaskExecutor = Executors.newSingleThreadScheduledExecutor();
    /**
     * The pending timeout; setTimeout replaces it and finishLoading cancels it.
     */
    private ScheduledFuture<?> loadingTimeoutFuture;
    /**
     * Icon, title and themeColor hold the last values reported to the delegate; their setters
     * compare against these so that unchanged values trigger no callback.
     */
    private String icon;
    private String title;
    private int themeColor;
    /**
     * Non-null only while the current page comes from an archive; load(String) clears it, and both
     * isOffline and shouldInterceptRequest depend on it.
     */
    private WebArchive webArchive;
    private WebArchiveStore webArchiveStore;
    /**
     * Reset by onPageStarted and set by finishLoading; the timeout shows the error page only while
     * it is still false.
     */
    private boolean finishedLoading = false;
    /**
     * Seconds since the epoch with a fractional part, used only to log how long a page took to
     * finish.
     */
    private double startLoadAt;

    public WebPortalController(
        PortalActivity ctx,
        PortalParams params,
        WebViewBridge webView,
        WebPortalDelegate delegate
    ) {
        this.ctx = ctx;
        this.delegate = delegate;
        this.webView = webView;
        this.params = params;
        // Runs each setup step once, in order; initMetadata already calls the delegate's icon,
        // title and theme callbacks, so the delegate must accept them during construction.
        this.initWebViewSettings();
        this.initWebChromeClient();
        this.initWebViewClient();
        this.initWebDownloadListener();
        this.initMetadata();
        this.initTouchListener();
        this.initWebPromiseMethods();
        this.initWebArchiveStore();
    }

    /**
     * Cancels any earlier timeout, so only the latest load is watched. The task fires on the
     * executor thread and hops to the UI thread because goToErrorPage drives the WebView. For
     * example, if a load starts at t=0 and "ready" arrives at t=12, finishLoading cancels the
     * task; if nothing finishes by t=30, the error page loads.
     */
    public void setTimeout() {
        if (this.loadingTimeoutFuture != null) {
            this.loadingTimeoutFuture.cancel(true);
        }
        this.loadingTimeoutFuture = this.scheduledTaskExecutor.schedule(
                () -> ctx.runOnUiThread(() -> {
                    if (!this.finishedLoading) {
                        this.goToErrorPage();
                    }
                }), LOADING_TIMEOUT, TimeUnit.SECONDS
        );
    }

    /**
     * Plain URL load; it does not arm the timeout, since only the no-argument load() does that.
     * Clearing webArchive first makes shouldInterceptRequest pass every request through to the
     * network.
     */
    public void load(final String url) {
        Log.i(TAG, "▶️ load (URL): " + url);
        this.startLoadAt = System.currentTimeMillis() / 1000.0;
        try {
            this.webArchive = null;
            this.webView.stopLoading();
        } catch (Exception ignored) {
            // ignore
        }
        delegate.onBeforeStartLoading(url);
        this.webView.loadUrl(url);
        // Clears the back list, so goBack has no earlier entry and falls through to close().
        this.webView.clearHistory();
    }

    /**
     * wa.load() runs on a fresh thread, off the UI thread; its result is posted back to the view's
     * thread before anything touches the WebView. On success the shown URL is the given url, or
     * the archive's own URI when url is null. On failure the bare error page loads, without the
     * appIcon query that goToErrorPage adds.
     */
    public void load(WebArchive wa, final String url) {
        Log.i(TAG, "▶️ load (Webarchive): " + url);
        try {
            this.webView.stopLoading();
        } catch (Exception ignored) {
            // ignore
        }
        new Thread(() -> {
            if (wa.load()) {
                this.webView.post(() -> {
                    String didStartLoadingAt = wa.getUri().toString();
                    if (url != null) {
                        didStartLoadingAt = url;
                    }
                    delegate.onBeforeStartLoading(didStartLoadingAt);
                    // Set before loadUrl so that the interception of the main request already sees
                    // the archive.
                    this.webArchive = wa;
                    WebResource main = wa.getMainWebResource();
                    Log.i(TAG, "▶️ load (Webarchive in thread): " + url);
                    // This header is what makes shouldInterceptRequest answer the request with the
                    // archive's main resource, whatever URL is being shown.
                    this.webView.loadUrl(didStartLoadingAt, new HashMap<String, String>() {{
                        put(HEADER_X_WEBARCHIVE_MAIN, "yes; " + main.URL);
                    }});
                    this.webView.clearHistory();
                });
            } else {
                this.webView.post(() -> load(ASSET_ERROR_PAGE));
            }
        }).start();
    }

    /**
     * Both params.location and params.baseLocation must parse as URLs; if either fails, the portal
     * falls back to a plain load of params.location. The store is queried by baseLocation. Its
     * callbacks are posted to the view because they may arrive on another thread. A received
     * version is loaded under location, a newer version is only offered to the delegate, a cache
     * miss is only logged, and a failed provisioning falls back to loading location from the
     * network.
     */
    private void loadWebArchive() {
        this.startLoadAt = System.currentTimeMillis() / 1000.0;
        URL location;
        URL baseLocation;
        try {
            location = new URL(params.location);
            baseLocation = new URL(params.baseLocation);
        } catch (MalformedURLException e) {
            load(params.location);
            return;
        }
        Log.i(TAG, "▶️ loadWebArchive");
        final long startTime = System.currentTimeMillis();
        webArchiveStore.load(baseLocation, new WebArchiveStore.WebArchiveLoaderDelegate() {
            @Override
            public void didMissCachedVersion() {
                Log.i(TAG, "⏰ didMissCachedVersion: " + (System.currentTimeMillis() - startTime) + "ms");
            }

            @Override
            public void didReceiveVersion(WebArchive wa) {
                Log.i(TAG, "⏰ didReceiveVersion: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(
                    () -> WebPortalController.this.load(wa, location.toString())
                );
            }

            @Override
            public void didReceiveNewVersion(WebArchive newVersion) {
                Log.i(TAG, "⏰ didReceiveNewVersion: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(
                    () -> WebPortalController.this.delegate.onAskUpdateWebArchiveVersion(newVersion)
                );
            }

            @Override
            public void didFailProvisioning() {
                Log.i(TAG, "⏰ didFailProvisioning: " + (System.currentTimeMillis() - startTime) + "ms");
                WebPortalController.this.webView.post(
                    () -> WebPortalController.this.load(location.toString())
                );
            }
        });
    }

    /**
     * Entry point for a full load: it arms the timeout first, then the "webarchive" feature
     * chooses between the archive path and a direct URL load.
     */
    public void load() {
        this.setTimeout();
        if (this.params.hasFeature("webarchive")) {
            loadWebArchive();
        } else {
            this.load(this.params.location);
        }
    }

    /** Ends the executor thread and its pending loading timeout, once the portal screen is gone. */
    public void destroy() {
        this.scheduledTaskExecutor.shutdownNow();
    }

    /**
     * Navigates back inside the page while history exists; otherwise it closes the portal.
     */
    public void goBack() {
        if (this.webView.canGoBack()) {
            this.webView.goBack();
        } else {
            close();
        }
    }

    public void close() {
        Log.i(TAG, "close");
        String currentUrl = webView.getUrl();
        // On the error page, closing only informs the delegate and skips both the portal-closed
        // notification and the visibility message to the page.
        if (ASSET_ERROR_PAGE.equals(currentUrl)) {
            delegate.onCloseRequested(null);
            return;
        }
        // The LayersPortal singleton may be absent, in which case no closed notification is sent
        // for params.appId.
        LayersPortal layersPortal = LayersPortal.getInstance();
        if (layersPortal != null) {
            layersPortal.notifyPortalClosed(params.appId);
        }
        // Counterpart of the setVisibility true message that the "setup" handler sends.
        this.webView.send(new WebMessage("setVisibility", false));
        this.delegate.onCloseRequested(null);
    }

    public void setBlocked(boolean blocked) {
        this.blockedUI = blocked;
    }

    /**
     * True only while the shown page was loaded through load(WebArchive, String).
     */
    public boolean isOffline() {
        return this.webArchive != null;
    }

    private void setIcon(String icon) {
        // Objects.equals lets a null icon be compared, so the delegate hears only about real
        // changes.
        if (!Objects.equals(this.icon, icon)) {
            this.icon = icon;
            this.delegate.onIconUpdated(icon);
        }
    }

    private void setTitle(String title) {
        // Titles that start with about: or layers:, such as "about:blank", are never reported, and
        // neither is a repeat of the current title.
        if (title.startsWith("about:")
            || title.startsWith("layers:")
            || Objects.equals(this.title, title)
        ) {
            return;
        }
        this.title = title;
        this.delegate.onTitleUpdated(title);
    }

    private void setThemeColor(int themeColor) {
        // The field starts at 0, and initMetadata never passes 0 because it substitutes white, so
        // the first call always reaches the delegate.
        if (themeColor != this.themeColor) {
            this.themeColor = themeColor;
            this.delegate.onThemeColorUpdated(themeColor);
        }
    }

    public void setNetworkConnected(boolean networkConnected) {
        this.networkConnected = networkConnected;
        // The WebView is updated on the main looper; the lambda reads the field when it runs, so
        // after two quick calls the last value wins.
        new Handler(Looper.getMainLooper()).post(() -> {
            this.webView.setNetworkAvailable(this.networkConnected);
        });
    }

    /**
     * Returns true to cancel the WebView's own navigation after handing the URL to the delegate,
     * and false to let the page load. The order of checks matters. layers: URLs are tested first
     * because they are not network URLs and would otherwise be treated as app links.
     * Downloadable-looking URLs are caught before the domain check, so downloads from untrusted
     * hosts still go to onDownloadRequested.
     */
    private boolean shouldStopLoadingRequest(Uri url, boolean hasUserGestures) {
        if (url.toString().startsWith("layers:")) {
            if ("layers:reload".equals(url.toString())) {
                // "layers:reload" reruns the full load(), including a new timeout and the archive
                // lookup.
                this.load();
            } else {
                this.delegate.onLayersCommandRequested(url, hasUserGestures);
            }
            return true;
        }
        if (!URLUtil.isNetworkUrl(url.toString())) {
            this.delegate.onOpenAppRequested(url, hasUserGestures);
            return true;
        }
        if (PortalUtil.looksLikeDownloadable(url.toString())) {
            this.delegate.onDownloadRequested(url, null, null);
            return true;
        }
        // Network URLs on hosts that params does not trust are handed to the delegate instead of
        // opening inside the portal.
        if (!this.params.isTrustedDomain(url.getHost())) {
            this.delegate.onOpenLinkRequested(url, hasUserGestures);
            return true;
        }
        this.delegate.onBeforeStartLoading(url.toString());
        return false;
    }

    /**
     * The script prefers the layers:theme-color meta tag over theme-color, and evaluateJavascript
     * hands back its result as JSON text. When no tag exists, the key is dropped from the JSON, so
     * getString returns "", Color.parseColor throws, and the catch restores the params color, or
     * white. A tag with content "#336699" becomes that color. A result that cannot be parsed
     * leaves the color unchanged.
     */
    private void detectMetaTags() {
        String script = "(() => {\n"
            + "    function getMetaTag(names) {\n"
            + "      for (let name of names) {\n"
            + "        let tag = document.querySelector(`meta[name=\"${name}\"]`)\n"
            + "        if (tag) return tag\n"
            + "      }\n"
            + "      return null\n"
            + "    }\n"
            + "    return {\n"
            + "      themeColor: (getMetaTag(['layers:theme-color', 'theme-color']) || {}).content,\n"
            + "    }\n"
            + "})()";
        this.webView.evaluateJavascript(script, (result) -> {
            if (result != null && !result.isEmpty()) {
                JSObject resultObject;
                try {
                    resultObject = new JSObject(result);
                } catch (Exception e) {
                    return;
                }
                try {
                    this.setThemeColor(Color.parseColor(resultObject.getString("themeColor", "")));
                } catch (Exception e) {
                    this.setThemeColor(this.params.themeColor == 0 ? Color.WHITE : this.params.themeColor);
                }
            }

        });
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings() {
        WebSettings webSettings = this.webView.getSettings();
        this.webView.setBackgroundColor(Color.parseColor("#E0E0E0"));
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setGeolocationEnabled(this.params.hasFeature("geolocation"));
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " " + USER_AGENT_TAG);
    }

    /**
     * Title and icon changes reach the delegate only with the "sync-title" and "sync-icon"
     * features. JavaScript dialogs, file choosers and permission requests are forwarded unchanged.
     * A true return from the delegate tells the WebView that the dialog is handled, so the
     * JsResult must then be confirmed or cancelled by the delegate.
     */
    private void initWebChromeClient() {
        this.webChromeClient = new WebChromeClient() {
            @Override
            public void onCloseWindow(WebView window) {
                Log.i(TAG, "WebChromeClient onCloseWindow ");
                WebPortalController.this.delegate.onCloseRequested(null);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (WebPortalController.this.params.hasFeature("sync-title")) {
                    WebPortalController.this.setTitle(title);
                }
            }

            @Override
            public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
                if (WebPortalController.this.params.hasFeature("sync-icon")) {
                    WebPortalController.this.setIcon(url);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return WebPortalController.this.delegate.onJsAlert(message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return WebPortalController.this.delegate.onJsConfirm(message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return WebPortalController.this.delegate.onJsPrompt(message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
                return WebPortalController.this.delegate.onShowFileChooser(callback, fileChooserParams);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                WebPortalController.this.delegate.onPermissionRequested(request);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                WebPortalController.this.delegate.onPermissionRequestedCanceled(request);
            }
        };
        this.webView.setWebChromeClient(this.webChromeClient);
    }

    /**
     * Passes the app icon to the bundled page as a query parameter. This goes through
     * load(String), so no new timeout is armed for the error page itself.
     */
    private void goToErrorPage() {
        this.load(ASSET_ERROR_PAGE + "?appIcon=" + this.params.icon);
    }

    /**
     * Can run more than once per page, for example from onPageFinished and then from "ready", and
     * each run calls onLoadingFinished again.
     */
    private void finishLoading() {
        this.finishedLoading = true;
        this.delegate.onLoadingFinished();
        if (loadingTimeoutFuture != null) {
            this.loadingTimeoutFuture.cancel(true);
        }
    }

    private void initWebViewClient() {
        this.webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // Marks the new page as unfinished so the timeout can fire, and rejects any bridge
                // calls still pending from the previous page.
                WebPortalController.this.finishedLoading = false;
                Log.i(TAG, "WebViewClient onPageStarted " + url);
                WebPortalController.this.webView.clearWebPromises(new Exception("new page load"));
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // The error page counts as finished at once, without meta tag detection.
                if (url.startsWith(ASSET_ERROR_PAGE)) {
                    WebPortalController.this.finishLoading();
                    return;
                }
                Log.i(TAG, "WebViewClient onPageFinished " + ((System.currentTimeMillis() / 1000) - startLoadAt) + "s " + url);
                WebPortalController.this.detectMetaTags();
                // With "manually-control-loading", only the page's "ready" call ends loading, so a
                // page that never sends it reaches the timeout and then the error page.
                if (!WebPortalController.this.params.features.contains("manually-control-loading")) {
                    WebPortalController.this.finishLoading();
                }
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Failed subresources are ignored; only a main-frame failure replaces the page
                // with the error page.
                if (!request.isForMainFrame()) {
                    return;
                }
                WebPortalController.this.goToErrorPage();
            }

            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                // Newer overload, which passes on whether a user gesture started the navigation.
                return WebPortalController.this.shouldStopLoadingRequest(request.getUrl(), request.hasGesture());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Older string overload, which has no gesture information and so always reports
                // none.
                return WebPortalController.this.shouldStopLoadingRequest(Uri.parse(url), false);
            }

            @SuppressLint("NewApi")
            @Nullable
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                // Returning null lets the WebView fetch the request itself; only GET requests made
                // while an archive is loaded are served from it.
                if (WebPortalController.this.webArchive == null || !request.getMethod().equals("GET")) {
                    Log.i(TAG, "[load external] " + request.getMethod() + " " + request.getUrl().toString());
                    return null;
                }
                // Only used in the log lines: it replaces the main resource URL inside the request
                // URL with "/".
                String relativeUrl = request.getUrl().toString().replace(WebPortalController.this.webArchive.getMainWebResource().URL, "/");
                WebResource resource;
                // The marked main request always gets the main resource; every other request is
                // looked up in the archive by its full URL.
                if (request.getRequestHeaders().containsKey(HEADER_X_WEBARCHIVE_MAIN)) {
                    resource = WebPortalController.this.webArchive.getMainWebResource();
                    Log.i(TAG, "[serve main] " + request.getMethod() + " " + relativeUrl);
                } else {
                    Log.i(TAG, "[serve] " + request.getMethod() + " " + relativeUrl);
                    resource = WebPortalController.this.webArchive.getResource(request.getUrl());
                }
                if (resource != null) {
                    return resource.buildResponse();
                }
                // not in the archive: let the WebView fetch it
                Log.i(TAG, "[load external] " + request.getMethod() + " " + request.getUrl().toString());
                return null;
            }
        };
        this.webView.setWebViewClient(this.webViewClient);
    }

    private void initWebDownloadListener() {
        // Forwards only the URL and content-disposition; the user agent, MIME type and length are
        // dropped, and no filename is given.
        this.webDownloadListener = (url, userAgent, contentDisposition, mimetype, contentLength) -> {
            this.delegate.onDownloadRequested(Uri.parse(url), contentDisposition, null);
        };
        this.webView.setDownloadListener(this.webDownloadListener);
    }

    private void initMetadata() {
        this.setIcon(this.params.icon);
        this.setTitle(this.params.title);
        // A themeColor of 0 in params means none was set, so the portal falls back to white.
        this.setThemeColor(this.params.themeColor == 0 ? Color.WHITE : this.params.themeColor);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTouchListener() {
        // Returning blockedUI consumes touches while the UI is blocked, and passes them to the
        // WebView otherwise.
        this.webView.setOnTouchListener((View v, MotionEvent event) -> {
            return this.blockedUI;
        });
    }

    /**
     * Registers the named methods that the page calls through the bridge. Each handler answers
     * through its promise, by resolve or reject, unless it hands the promise to the delegate.
     */
    private void initWebPromiseMethods() {
        // Reports platform, placement and the session and user context from params to the page,
        // and makes the portal visible before resolving.
        this.webView.addMethodHandler("setup", (promise) -> {
            JSObject setupResult = new JSObject();
            setupResult.put("success", true);
            setupResult.put("platform", PORTAL_INFO_PLATFORM);
            setupResult.put("placement", PORTAL_INFO_PLACEMENT);
            setupResult.put("communityId", this.params.communityId);
            setupResult.put("features", new JSArray(this.params.features));
            setupResult.put("session", this.params.session);
            setupResult.put("userId", this.params.userId);
            setupResult.put("accountId", this.params.accountId);
            setupResult.put("preferredLanguages", new JSArray(this.params.preferredLanguages));
            setupResult.put("preferredTimezone", this.params.preferredTimezone);

            this.webView.send(new WebMessage("setVisibility", true));
            promise.resolve(setupResult);
        });

        this.webView.addMethodHandler("ping", promise -> {
            promise.resolve("pong");
        });

        // Resolves with null and takes no other action.
        this.webView.addMethodHandler("update", (promise) -> {
            promise.resolve(null);
        });

        this.webView.addMethodHandler("getAccountToken", promise -> {
            // The account token is released only when the "access-account-token" feature is
            // present.
            if (!this.params.features.contains("access-account-token")) {
                promise.reject(new Exception("Can not request account token! Missing \"access-account-token\" portal feature"));
                return;
            }
            promise.resolve(this.params.accountToken);
        });

        this.webView.addMethodHandler("isAppInstalled", promise -> {
            // Expects a JSON object payload with "appId". The answer is true when any app in the
            // core's module list has that ID.
            JSONObject payload = (JSONObject) promise.getMessage().getPayload();
            if (!payload.has("appId")) {
                promise.reject(new IOException("AppId must be provided"));
                return;
            }

            try {
                String appId = payload.getString("appId");
                promise.resolve(Arrays.stream(LayersCore.getInstance().getLayersContext().getModules().getApps()).anyMatch(app -> app.getID().equals(appId)));
            } catch (JSONException exception) {
                promise.reject(new JSONException("Error getting appId from payload"));
            }
        });

        this.webView.addMethodHandler("installApp", (promise) -> {
            // Three checks run in this order: the "install-apps" feature, an appId in the payload,
            // and an "apps:admin" permission on the current user. After they pass, the delegate
            // owns the promise and must settle it.
            if (!this.params.features.contains("install-apps")) {
                promise.reject(new Exception(this.ctx.getString(R.string.missing_install_apps_feature)));
                return;
            }
            JSONObject payload = (JSONObject) promise.getMessage().getPayload();
            if (!payload.has("appId")) {
                promise.reject(new Exception(this.ctx.getString(R.string.missing_app_id)));
                return;
            }

            if (!Arrays.stream(LayersCore.getInstance().getLayersContext().getUser().getPermissions()).anyMatch(p -> p.equals("apps:admin"))) {
                promise.reject(
                        new Exception(this.ctx.getString(R.string.missing_apps_admin_permission))
                );
                return;
            }

            try {
                String appId = payload.getString("appId");
                this.delegate.onRequestAppInstallation(appId, promise);
            } catch (JSONException exception) {
                promise.reject(new Exception(this.ctx.getString(R.string.unable_to_retrieve_app_id), exception));
            }
        });

        // A null payload gives a null message, single mode and the back camera. Unknown values
        // fall back in the same way, so {"mode":"continuous","camera":"side"} yields CONTINUOUS
        // with BACK. A payload without "message" yields "".
        this.webView.addMethodHandler("scanBarcode", (promise) -> {
            try {
                JSONObject p = (JSONObject) promise.getMessage().getPayload();
                String message = p == null ? null : p.optString("message", "");
                String modeRaw = p == null ? null : p.optString("mode", "single");
                BarcodeScanningOptions.BarcodeScanningMode mode = (modeRaw != null && modeRaw.equals("continuous"))
                    ? BarcodeScanningOptions.BarcodeScanningMode.CONTINUOUS
                    : BarcodeScanningOptions.BarcodeScanningMode.SINGLE;
                String cameraRaw = p == null ? null : p.optString("camera", "back");
                BarcodeScanningOptions.BarcodeScanningCamera camera = (cameraRaw != null && cameraRaw.equals("front"))
                    ? BarcodeScanningOptions.BarcodeScanningCamera.FRONT
                    : BarcodeScanningOptions.BarcodeScanningCamera.BACK;
                boolean invertX = p != null && p.optBoolean("invertX", false);
                boolean invertY = p != null && p.optBoolean("invertY", false);
                BarcodeScanningOptions scanningOptions = new BarcodeScanningOptions(
                    camera, mode, invertX, invertY
                );
                this.delegate.onStartBarcodeScanning(message, scanningOptions, promise);
            } catch (Exception exception) {
                promise.reject(exception);
            }
        });

        this.webView.addMethodHandler("close", (promise) -> {
            // Passes the payload as text to the delegate, or null when the page sent none.
            if (promise.getMessage().payload != null) {
                this.delegate.onCloseRequested(promise.getMessage().payload.toString());
            } else {
                this.delegate.onCloseRequested(null);
            }
        });

        this.webView.addMethodHandler("go", (promise) -> {
            try {
                // The payload must be a string; any other type fails the cast and is rejected as
                // "failed to go to path".
                String path = (String) promise.getMessage().getPayload();
                this.delegate.onGoRequested(path);
                promise.resolve(null);
            } catch (Exception exception) {
                exception.printStackTrace();
                promise.reject(new Exception("failed to go to path"));
            }
        });

        this.webView.addMethodHandler("reload", (promise) -> {
            try {
                // The reload runs later on the UI thread, so the promise is resolved before the
                // reload itself happens.
                this.ctx.runOnUiThread(() -> {
                    this.delegate.onReloadRequested();
                });
                promise.resolve(null);
            } catch (Exception exception) {
                exception.printStackTrace();
                promise.reject(new Exception("Failed to reload"));
            }
        });

        this.webView.addMethodHandler("download", (promise) -> {
            try {
                // A missing "url", an unparsable value or a null payload is rejected as "requires
                // a valid url param". A URL that is neither a network URI nor a data URI is
                // rejected with no message.
                JSONObject p = (JSONObject) promise.getMessage().getPayload();
                Uri url;
                try {
                    url = Uri.parse(p.getString("url"));
                    if (!UriUtil.isNetworkUri(url) && !UriUtil.isDataUri(url)) {
                        promise.reject(new Exception());
                        return;
                    }
                } catch (Exception exception) {
                    promise.reject(new Exception("requires a valid url param"));
                    return;
                }
                String filename = null;
                String contentDisposition = null;
                // A filename also produces a content disposition, so "report.pdf" becomes
                // attachment; filename="report.pdf".
                if (p.has("filename")) {
                    filename = p.getString("filename");
                    contentDisposition = String.format("attachment; filename=\"%s\"", filename);
                }
                this.delegate.onDownloadRequested(url, contentDisposition, filename);
                promise.resolve(null);
            } catch (Exception exception) {
                exception.printStackTrace();
                promise.reject(new Exception("failed to download file"));
            }
        });

        this.webView.addMethodHandler("requestStoreReview", promise -> {
            JSONObject p = (JSONObject) promise.getMessage().getPayload();
            try {
                // The review prompt is optional; without a payload or "description", the delegate
                // receives null.
                String prompt = p == null || !p.has("description")
                    ? null
                    : p.getString("description");
                this.delegate.onRequestedStoreReview(prompt);
                promise.resolve(null);
            } catch (Exception exception) {
                exception.printStackTrace();
                promise.reject(exception);
            }
        });

        this.webView.addMethodHandler("ready", promise -> {
            // Explicit end of loading, needed when the "manually-control-loading" feature disables
            // the automatic finish.
            this.finishLoading();
            promise.resolve(null);
        });

        this.webView.addMethodHandler("startGeolocation", promise -> {
            JSONObject p = (JSONObject) promise.getMessage().getPayload();
            // The interval defaults to 5000 and the duration to 900000. Each range is checked only
            // when the key is present, and both bounds are inclusive, so an interval of 60000
            // passes and 60001 is rejected.
            int interval = 5000;
            if (p != null && p.has("interval")) {
                try {
                    interval = p.getInt("interval");
                } catch (JSONException exception) {
                    promise.reject(new Exception("Parameter \"interval\" has to be a number."));
                    return;
                }
                if (interval > 60000 || interval < 5000) {
                    promise.reject(new Exception("Invalid \"interval\", has to be between " + 5000 + " and " + 60000 + "."));
                    return;
                }
            }
            int duration = 900000;
            if (p != null && p.has("duration")) {
                try {
                    duration = p.getInt("duration");
                } catch (JSONException exception) {
                    promise.reject(new Exception("Parameter \"duration\" has to be a number."));
                    return;
                }
                // Duration must lie between 5000 and 10800000 inclusive; a non-numeric value is
                // rejected before this check.
                if (duration > 10800000 || duration < 5000) {
                    promise.reject(new Exception("Invalid \"duration\", has to be between " + 5000 + " and " + 10800000 + "."));
                    return;
                }
            }
            ctx.getGeolocation().addWatcher(interval, duration);
            promise.resolve(null);
        });

        this.webView.addMethodHandler("stopGeolocation", (promise) -> {
            // Stops the watcher that startGeolocation added and resolves with null.
            ctx.getGeolocation().stopWatcher();
            promise.resolve(null);
        });
    }

    private void initWebArchiveStore() {
        // Created last in the constructor; loadWebArchive relies on it, so load() must not run
        // before construction completes.
        this.webArchiveStore = new WebArchiveStore(this.ctx);
    }
}
