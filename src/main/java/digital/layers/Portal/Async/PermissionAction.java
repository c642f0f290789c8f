/*
 * Turns a WebView resource request into an Android runtime permission request and back. The two
 * static mappings convert between WebView resources and Android permission names. The DialogAction
 * from buildDialog drives the action: resolving it starts request(), which parks the instance in
 * the static pending slot for the static result callback, and rejecting it passes the error
 * straight on.
 */
package digital.layers.Portal.Async;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.webkit.PermissionRequest;

import androidx.core.app.ActivityCompat;

import digital.layers.Portal.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks Android for the permissions behind a page's WebView resource request. Confirming the
 * dialog from buildDialog() requests them (request code 31); the activity hands the answer to
 * onRequestPermissionsResult, which resolves with the granted permissions or rejects when none
 * was granted. Declining the dialog rejects.
 */
public class PermissionAction extends Promise<List<String>> {
    public static final int REQUEST_CODE = 31;

    // The request whose answer is awaited; the answer arrives through the activity.
    private static PermissionAction pending;

    private final Activity activity;
    /**
     * Android permission names; the system result arrays line up with the order passed to
     * requestPermissions.
     */
    private final List<String> permissions;

    public PermissionAction(Activity activity, List<String> permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    /**
     * Resources without an Android permission behind them are left out.
     */
    public static List<String> webViewResourceToPermissions(List<String> resources) {
        // Only video and audio capture map; for example, [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] gives
        // [CAMERA], and duplicates are kept.
        List<String> permissions = new ArrayList<>();
        for (String resource : resources) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.CAMERA);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return permissions;
    }

    /**
     * Inverse of webViewResourceToPermissions for the same two pairs; for example, [CAMERA,
     * ACCESS_FINE_LOCATION] gives [VIDEO_CAPTURE].
     */
    public static List<String> permissionToWebViewResources(List<String> permissions) {
        List<String> resources = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.CAMERA.equals(permission)) {
                resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            }
        }
        return resources;
    }

    public DialogAction buildDialog() {
        // Only camera and microphone get a display name; with both requested, the message shows
        // the two localized names joined by ", ".
        List<String> names = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.CAMERA.equals(permission)) {
                names.add(activity.getString(R.string.permission_camera));
            } else if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
                names.add(activity.getString(R.string.permission_microphone));
            }
        }
        DialogAction dialog = new DialogAction()
                .setType(DialogAction.Type.PermissionRequest)
                .setMessage(activity.getString(R.string.message_permission_request, TextUtils.join(", ", names)))
                .setNegativeAction(activity.getString(R.string.permission_deny))
                .setPositiveAction(activity.getString(R.string.permission_allow));
        // The dialog's result value is ignored: confirming only triggers the system request, and
        // this action stays unsettled until onRequestPermissionsResult.
        dialog.addResolveHandler((p, o) -> request());
        // Declining rejects this action with the dialog's own error, and no system request is
        // made.
        dialog.addRejectHandler((p, e) -> reject(e));
        return dialog;
    }

    private void request() {
        // Stored before requesting so the static callback can find this instance; a newer request
        // replaces an older unanswered one.
        pending = this;
        ActivityCompat.requestPermissions(activity, permissions.toArray(new String[0]), REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        PermissionAction action = pending;
        // Cleared up front, so a repeated callback for the same code does nothing.
        pending = null;
        if (action == null) {
            return;
        }
        // An interrupted request comes back with empty arrays and counts as denied.
        List<String> granted = new ArrayList<>();
        // Bounded by both arrays. A partial grant, such as CAMERA granted and RECORD_AUDIO denied,
        // resolves with [CAMERA] alone.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(permissions[i]);
            }
        }
        if (granted.isEmpty()) {
            action.reject(new Exception("Permission denied"));
        } else {
            action.resolve(granted);
        }
    }
}
