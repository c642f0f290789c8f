/*
 * Connects a WebView file-chooser request to an Android chooser activity and back. checkAndRun
 * parks the instance in the static pending slot, then either asks for storage permission or starts
 * the chooser. The static onRequestPermissionsResult and onActivityResult callbacks read that slot
 * to continue or settle the same instance. Only one chooser can be awaited at a time, since a
 * newer checkAndRun overwrites the slot.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebChromeClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Opens the chooser a page's file input asks for (request code 30) and resolves with the picked
 * URIs. A cancelled pick resolves with null, so the page gets its one answer: no files. Up to API
 * 28 reading storage needs a permission, asked first with the same request code; a denial or a
 * missing chooser app rejects.
 */
public class MediaChooserAction extends Promise<Uri[]> {
    /**
     * Used for both the permission request and startActivityForResult, so both kinds of result for
     * this code belong to this class.
     */
    public static final int REQUEST_CODE = 30;

    // The chooser whose result is awaited; the result arrives through the activity.
    private static MediaChooserAction pending;

    private final Activity activity;
    private final WebChromeClient.FileChooserParams fileChooserParams;

    public MediaChooserAction(Activity activity, WebChromeClient.FileChooserParams fileChooserParams) {
        this.activity = activity;
        this.fileChooserParams = fileChooserParams;
    }

    /**
     * Always true: the action takes charge of answering the page.
     */
    public boolean checkAndRun() {
        // Set before either branch so the permission callback can find this action; an earlier
        // action still waiting is replaced without being settled.
        pending = this;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE);
        } else {
            run();
        }
        return true;
    }

    private void run() {
        try {
            activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // Cleared before rejecting so a stray result for this code later finds no action and
            // is ignored.
            pending = null;
            reject(e);
        }
    }

    public static void onActivityResult(int resultCode, Intent data) {
        MediaChooserAction action = pending;
        // Cleared before resolving, so a resolve handler that starts another chooser keeps its own
        // pending slot.
        pending = null;
        if (action == null) {
            return;
        }
        action.resolve(parseResult(resultCode, data));
    }

    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        MediaChooserAction action = pending;
        if (action == null) {
            return;
        }
        // Only the first result counts, as a single permission was requested; empty arrays count
        // as a denial. On a grant, pending stays set so onActivityResult can resolve it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            action.run();
        } else {
            pending = null;
            action.reject(new Exception("Permission to read files denied"));
        }
    }

    /**
     * Like FileChooserParams.parseResult (which needs the WebView provider), plus the several
     * URIs of a multiple pick: null unless RESULT_OK brought at least one URI.
     */
    private static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return null;
        }
        // ClipData is read first, because a multiple pick may carry its URIs only there; the
        // single data URI is the fallback.
        ClipData clipData = data.getClipData();
        if (clipData != null && clipData.getItemCount() > 0) {
            Uri[] uris = new Uri[clipData.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clipData.getItemAt(i).getUri();
            }
            return uris;
        }
        // An intent with neither ClipData items nor a data URI yields null, the same as a
        // cancelled pick.
        return data.getData() == null ? null : new Uri[]{data.getData()};
    }
}
