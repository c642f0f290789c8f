/*
 * Renders every page of the PDF named by the viewerUri extra into bitmaps stacked in a
 * LinearLayout. The fileName extra gives the title, and statusBarColor sets the status bar. All
 * pages render up front in onCreate.
 */
package digital.layers.Portal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows a PDF saved by DownloadUtil.downloadFile, one image per page. Leaving it (back or the
 * toolbar's arrow) finishes it, which returns to the portal (request 33).
 */
public class DocumentViewerActivity extends AppCompatActivity {
    private static final String TAG = "DocumentViewerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_viewer);

        String fileName = getIntent().getStringExtra("fileName");
        setTitle(fileName);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(fileName);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> finish());
        // White when the extra is missing.
        PortalUtil.setStatusBarColor(this, getIntent().getIntExtra("statusBarColor", Color.WHITE));

        showPages(Uri.parse(getIntent().getStringExtra("viewerUri")));
    }

    private void showPages(Uri uri) {
        LinearLayout pages = findViewById(R.id.pages);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Try-with-resources closes the renderer before the descriptor, and each page before the
        // next one opens, since PdfRenderer allows only one open page.
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
             PdfRenderer renderer = new PdfRenderer(fd)) {
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Scales the page to the screen width and keeps its aspect ratio. For example,
                    // a 612x792 page on a 1080 px screen gives 1080*792/612 = 1397 px in integer
                    // division.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    // Filled white first, since page.render draws onto whatever the bitmap holds
                    // and a transparent page would otherwise show no background.
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView view = new ImageView(this);
                    view.setAdjustViewBounds(true);
                    view.setImageBitmap(bitmap);
                    pages.addView(view);
                }
            }
        } catch (Exception e) {
            // A failure ends rendering at that page; the pages already added stay on screen.
            Log.e(TAG, "Failed to show " + uri + ": " + e.getMessage());
        }
    }
}
