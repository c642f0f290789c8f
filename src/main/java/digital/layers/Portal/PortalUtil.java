/*
 * Static helpers for the portal screens: converting a Capacitor JSArray to strings, showing or
 * hiding a text view, colouring the status bar with readable icons, and judging from a URL's path
 * whether a link is a file to download. The methods share no state apart from the fixed extension
 * set that looksLikeDownloadable consults.
 */
package digital.layers.Portal;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSArray;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PortalUtil {

    // File types a link points to for downloading rather than for viewing as a page.
    private static final Set<String> DOWNLOADABLE_EXTENSIONS = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "odt", "ods", "odp", "rtf", "csv",
            "zip", "rar", "7z", "tar", "gz",
            "mp3", "wav", "mp4", "avi", "mov"
    ));

    /**
     * Throws when an item is not a string.
     */
    public static ArrayList<String> toStringArrayList(JSArray array) throws JSONException {
        // Items are checked in order, so an array whose third item is a number fails with "Item 2
        // ..." after two items were read, and the partial list is dropped.
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object item = array.get(i);
            if (!(item instanceof String)) {
                throw new JSONException("Item " + i + " is not a string: " + item);
            }
            list.add((String) item);
        }
        return list;
    }

    /**
     * A null or empty text hides the view.
     */
    public static void setTextOrHide(Activity activity, int viewId, String text) {
        TextView view = activity.findViewById(viewId);
        if (text == null || text.isEmpty()) {
            // GONE rather than INVISIBLE, so a hidden view also gives up its layout space.
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Light colors get dark status bar icons.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.setStatusBarColor(color);
        // calculateLuminance runs from 0 for black to 1 for white. White (1.0) therefore gets dark
        // icons and black (0.0) keeps light ones.
        new WindowInsetsControllerCompat(window, window.getDecorView())
                .setAppearanceLightStatusBars(ColorUtils.calculateLuminance(color) > 0.5);
    }

    /**
     * Decided by the extension of the URL's path.
     */
    public static boolean looksLikeDownloadable(String url) {
        String path = Uri.parse(url).getPath();
        // The last dot must come after the last slash, so "/v1.2/file" and "/readme" give false. A
        // trailing dot, as in "/a.", leaves an extension that is not in the set.
        if (path == null || path.lastIndexOf('.') <= path.lastIndexOf('/')) {
            return false;
        }
        // Locale.ROOT makes "REPORT.PDF" match "pdf" on any device locale. The query is not part
        // of getPath, so "/a.zip?x=1" still yields "zip".
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        return DOWNLOADABLE_EXTENSIONS.contains(extension);
    }
}
