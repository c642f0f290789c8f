/*
 * Sends authenticated JSON requests to a backend whose base URL comes from the app config: review
 * feedback, the current geolocation, app installs and public app info lookups. Each method builds
 * its URL from that base and attaches a bearer token and a community-id header, both read from the
 * auth service at call time. Each call then runs synchronously on the calling thread through one
 * shared OkHttp client. The feedback and geolocation calls only log failures and return nothing.
 * Install and info lookups throw IOException on transport errors or non-success status codes.
 */
package digital.layers.Portal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.getcapacitor.JSObject;

import digital.layers.Portal.Capacitor.LayersAppConfig;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.brotli.BrotliInterceptor;

public class LayersApiClient {
    private static final String TAG = LayersApiClient.class.getName();

    /**
     * One review answer. ReviewManager sends rating 1 for a positive answer and 0 for a negative
     * one, with the feedback text or null.
     */
    public static class ReviewFeedback {
        final int rating;
        final String feedback;
        final String session;

        public ReviewFeedback(int rating, String feedback, String session) {
            this.rating = rating;
            this.feedback = feedback;
            this.session = session;
        }
    }

    /**
     * Filled by Jackson from the info response. Only id, displayName and description are mapped;
     * other response fields are skipped because getAppPublicInfo turns off failing on unknown
     * properties.
     */
    public static class AppPublicInfo {
        String id;
        String displayName;
        String description;

        @JsonProperty("id")
        public void setId(String id) {
            this.id = id;
        }

        @JsonProperty("displayName")
        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        @JsonProperty("description")
        public void setDescription(String description) {
            this.description = description;
        }

        @JsonProperty("id")
        public String getId() {
            return id;
        }

        @JsonProperty("displayName")
        public String getDisplayName() {
            return displayName;
        }

        @JsonProperty("description")
        public String getDescription() {
            return description;
        }
    }

    private final String apiUrl;
    private final OkHttpClient mClient;
    private final LayersAuthService authService;

    private final Context context;

    /**
     * The base URL and auth service are set up once here, but token and community headers are read
     * from the auth service again on every request.
     */
    public LayersApiClient(Context context) {
        this.context = context;
        this.apiUrl = LayersAppConfig.getApiUrl(context);
        this.authService = new LayersAuthService(context);
        // The Brotli interceptor asks for compressed responses and decodes Brotli or gzip bodies
        // before callers read them.
        this.mClient = new OkHttpClient.Builder()
                .addInterceptor(BrotliInterceptor.INSTANCE)
                .build();
    }

    /**
     * Version name of the installed package, sent as origin.version with review feedback. It falls
     * back to "UNKNOWN" when the package lookup fails.
     */
    private String getAppVersion(Context context) {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        final String packageName = context.getApplicationContext().getPackageName();
        try {
            return packageManager.getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "UNKNOWN";
        }
    }

    private String getBundleId(Context context) {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * Posts rating, feedback, session and an origin object (platform, package name, version) to
     * v2/whitelabel/review. The status code is not checked, so the response body is logged
     * whatever the status. I/O errors are logged and swallowed.
     */
    public void sendReviewFeedback(ReviewFeedback feedback) {
        // HttpUrl.parse returns null for a base URL that is not a valid http or https URL, so
        // requireNonNull turns that into a NullPointerException.
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl))
                .newBuilder()
                .addPathSegments("v2/whitelabel/review")
                .build();
        JSObject body = new JSObject()
                        .put("rating", feedback.rating)
                        .put("feedback", feedback.feedback)
                        .put("session", feedback.session)
                        .put("origin", new JSObject()
                                .put("platform", "android")
                                .put("bundleId", getBundleId(context))
                                .put("version", getAppVersion(context))
                        );
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            Log.d(TAG, "Sent review " + response.body().string());
        } catch (IOException e) {
            Log.e(TAG, "Failed to send review " + e.getMessage());
        }
    }

    /**
     * The caller's string is sent unchanged as the JSON body of a PUT. Failures are only logged.
     */
    public void sendGeolocation(String geolocation) {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl))
                .newBuilder()
                .addPathSegments("v1/geolocation/set-current-location")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .put(RequestBody.create(geolocation, MediaType.parse("application/json")))
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            Log.d(TAG, "Sent geolocation " + response.body().string());
        } catch (IOException e) {
            Log.e(TAG, "Failed to send geolocation " + e.getMessage());
        }
    }

    /**
     * addPathSegments splits on '/', so the appId is not a single segment. For example, "a/b"
     * yields v1/apps/a/b/install.
     */
    public void installApp(String appId) throws IOException {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl))
                .newBuilder()
                .addPathSegments("v1/apps/" + appId + "/install")
                .build();
        // An empty object, serialised as "{}", is posted as the body.
        JSObject body = new JSObject();
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .post(RequestBody.create(body.toString(), MediaType.parse("application/json")))
                .build();
        // A failed request or an error status reaches the caller as IOException; the response is
        // closed without its body being read.
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("Install failed: " + response.code());
            }
            Log.d(TAG, appId + " installed with success");
        }
    }

    /**
     * GET request whose success body is parsed into AppPublicInfo. A non-success status raises
     * IOException carrying the code.
     */
    public AppPublicInfo getAppPublicInfo(String appId) throws IOException {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse(apiUrl))
                .newBuilder()
                .addPathSegments("v1/public/apps/" + appId + "/info")
                .build();
        Request request = new Request.Builder()
                .url(url)
                .header("authorization", "Bearer " + authService.getToken())
                .header("community-id", authService.getCommunity())
                .get()
                .build();
        try (Response response = mClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("App info failed: " + response.code());
            }
            // A fresh mapper is built per call. Ignoring unknown properties lets extra server
            // fields through without breaking parsing.
            final ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Jackson parse errors are IOException subclasses, so malformed JSON also reaches the
            // caller as IOException.
            return objectMapper.readValue(response.body().string(), AppPublicInfo.class);
        }
    }
}
