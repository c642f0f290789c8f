/*
 * Each load call starts one background thread. The thread first reports the archive kept on disk,
 * then downloads the current one from the same URL with OkHttp, compares the bytes, and writes and
 * reports the download only when it differs. The file name comes from getFile, so read and write
 * always use the same path for a base location. The delegate gets at most two calls: first kept or
 * missing, then received, new or failed. There is no second call when the download matches, or
 * when it fails after a hit.
 */
package digital.layers.Portal.WebArchive;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

/**
 * Fetches the web archive at a base location and keeps the last one fetched in the app's files
 * directory, one file per base location.
 */
public class WebArchiveStore {
    private static final String TAG = "WebArchiveStore";

    /**
     * Called from a background thread.
     */
    public interface WebArchiveLoaderDelegate {
        /** Nothing is kept for the base location; a fetch follows. */
        void didMissCachedVersion();

        /** The kept archive, or, when none was kept, the fetched one. */
        void didReceiveVersion(WebArchive webArchive);

        /** The fetched archive differs from the kept one, which it now replaces. */
        void didReceiveNewVersion(WebArchive webArchive);

        /** Nothing was kept and the fetch failed. */
        void didFailProvisioning();
    }

    private final Context context;
    private final OkHttpClient client = new OkHttpClient();

    public WebArchiveStore(Context context) {
        this.context = context;
    }

    public void load(URL baseLocation, WebArchiveLoaderDelegate delegate) {
        new Thread(() -> {
            File file = getFile(baseLocation);
            byte[] kept = read(file);
            if (kept != null) {
                delegate.didReceiveVersion(new WebArchive(kept));
            } else {
                delegate.didMissCachedVersion();
            }
            byte[] fetched = fetch(baseLocation);
            if (fetched == null) {
                if (kept == null) {
                    delegate.didFailProvisioning();
                }
                return;
            }
            // Identical bytes mean the kept copy is current, so nothing is written and no second
            // callback follows.
            if (kept != null && Arrays.equals(kept, fetched)) {
                return;
            }
            // Written before the callback, so the delegate sees what is now on disk. A failed
            // write is only logged, and the callback still follows.
            write(file, fetched);
            if (kept == null) {
                delegate.didReceiveVersion(new WebArchive(fetched));
            } else {
                delegate.didReceiveNewVersion(new WebArchive(fetched));
            }
        }).start();
    }

    private File getFile(URL baseLocation) {
        // The SHA-256 hex of the full URL is always 64 characters and safe in a file name. URLs
        // that differ only in their query get different files.
        String name = ByteString.encodeUtf8(baseLocation.toString()).sha256().hex();
        return new File(this.context.getFilesDir(), "webarchive-" + name + ".json");
    }

    private byte[] read(File file) {
        if (!file.exists()) {
            return null;
        }
        // The whole file is read into memory at once.
        try (BufferedSource source = Okio.buffer(Okio.source(file))) {
            return source.readByteArray();
        } catch (IOException e) {
            Log.e(TAG, "could not read " + file, e);
            return null;
        }
    }

    private void write(File file, byte[] bytes) {
        try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
            sink.write(bytes);
        } catch (IOException e) {
            Log.e(TAG, "could not keep " + file, e);
        }
    }

    /**
     * The body of a successful response, or null when the fetch fails.
     */
    private byte[] fetch(URL baseLocation) {
        Request request = new Request.Builder().url(baseLocation).build();
        try (Response response = this.client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            // isSuccessful accepts only 2xx codes. The body is read whole while the response is
            // open, and try-with-resources then closes it.
            return response.body().bytes();
        } catch (IOException e) {
            Log.e(TAG, "could not fetch " + baseLocation, e);
            return null;
        }
    }
}
