/*
 * Handles file downloads for portals in two ways. startDownload hands http(s) URLs to the system
 * DownloadManager and writes data: URIs into the public Downloads itself, through MediaStore from
 * API 29 and the file system before. downloadFile fetches with OkHttp or decodes a data: URI into
 * the cache directory, blocking the calling thread. The notification helpers create the
 * low-importance downloads channel and post or cancel notifications under an id the caller
 * chooses.
 */
package digital.layers.Portal;

import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.common.util.UriUtil;
import com.github.ooxi.jdatauri.DataUri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads for portals: startDownload saves a file for the user into the public Downloads,
 * downloadFile saves one privately for the document viewer.
 */
public class DownloadUtil {
    private static final String TAG = "DownloadUtil";
    /**
     * The channel id shared by every notification built here; creating an existing channel again
     * keeps the user's settings for it.
     */
    private static final String CHANNEL_ID = "downloads";

    /**
     * http(s) goes through DownloadManager, which shows its own notification; a data: URI is
     * decoded and written directly.
     */
    public static void startDownload(Context context, String url, String fileName) {
        Uri uri = Uri.parse(url);
        // Checked first because DownloadManager.Request accepts only http and https URIs.
        if (UriUtil.isDataUri(uri)) {
            saveToDownloads(context, DataUri.parse(url, Charset.defaultCharset()), fileName);
            return;
        }

        // VISIBLE_NOTIFY_COMPLETED keeps the system notification shown during the download and
        // after it completes.
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(fileName)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        manager.enqueue(request);
    }

    private static void saveToDownloads(Context context, DataUri dataUri, String fileName) {
        try {
            // From API 29 the public Downloads is reached through a MediaStore insert; earlier
            // versions write into the directory directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                values.put(MediaStore.Downloads.MIME_TYPE, dataUri.getMime());
                ContentResolver resolver = context.getContentResolver();
                Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(item)) {
                    out.write(dataUri.getData());
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The result is ignored; if the directory is still missing, opening the stream
                // throws and the catch logs it.
                dir.mkdirs();
                // An existing file of the same name is overwritten.
                try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    out.write(dataUri.getData());
                }
            }
        } catch (Exception e) {
            // Failures are only logged; the caller and the user get no signal from here.
            Log.e(TAG, "Failed to save " + fileName + ": " + e.getMessage());
        }
    }

    public static NotificationCompat.Builder createDownloadNotificationBuilder(Context context, String fileName) {
        // Notification channels exist from API 26; below that, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_cloud_download)
                .setContentTitle(fileName)
                .setPriority(NotificationCompat.PRIORITY_LOW);
    }

    /**
     * Posting again with the same id replaces the earlier notification, so updates to one download
     * can share an id.
     */
    public static void notify(int id, NotificationCompat.Builder builder, Context context) {
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static void cancelNotification(int id, Context context) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Blocks until the file is saved into the app's cache; returns its file:// Uri. When it could
     * not be fetched or written, the file is removed and the Uri names no file.
     */
    public static Uri downloadFile(Context context, String url, String fileName) {
        // The name is used as is, so downloading the same name twice overwrites the cached copy.
        File file = new File(context.getCacheDir(), fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            if (UriUtil.isDataUri(Uri.parse(url))) {
                out.write(DataUri.parse(url, Charset.defaultCharset()).getData());
            } else {
                Request request = new Request.Builder().url(url).get().build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    // The whole body is read into memory before it is written.
                    out.write(response.body().bytes());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to download " + url + ": " + e.getMessage());
            // The stream is already closed when the catch runs, so the empty or partial file can
            // be deleted.
            file.delete();
        }
        return Uri.fromFile(file);
    }
}
