/*
 * Robolectric tests for the document screen, each opened on a document from Pages.document()
 * passed in the currentDir extra. They check the two-column page grid and opening a page, sharing
 * the document as a PDF read back with iText, adding pages from a camera scan result and from a
 * single scanned picture, that the saving progress dialog returns after recreation, and
 * SquareLayout's measured size.
 */
package com.cyvolix.documentscanner.documentdisplay_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.cyvolix.documentscanner.scan_activity.ScanActivity;
import com.cyvolix.documentscanner.documentdisplay_activity.views.SquareLayout;
import com.cyvolix.documentscanner.pagedisplay_activity.ImageViewActivity;
import com.cyvolix.documentscanner.pagedisplay_activity.Pages;
import com.itextpdf.text.pdf.PdfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class DocDisplayActivityTest {

    @Test
    public void showsPagesInTwoColumnsOpensAPageAndSharesThePdf() throws Exception {
        File doc = Pages.document();
        Intent intent = new Intent().putExtra("currentDir", doc.getAbsolutePath());
        // visible() attaches the window so the RecyclerView lays out and
        // findViewHolderForAdapterPosition returns a holder.
        DocDisplayActivity activity = Robolectric.buildActivity(DocDisplayActivity.class, intent).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Doc", toolbar.getTitle().toString());

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // The document from Pages.document() is expected to hold two page images.
        assertEquals(2, grid.getAdapter().getItemCount());
        View item = grid.findViewHolderForAdapterPosition(1).itemView;
        String name = ((TextView) item.findViewById(R.id.text)).getText().toString();

        // A tap opens the page viewer on the page it shows
        activity.lastClickTime = 0;
        item.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), next.getComponent().getClassName());
        // The viewer must receive the file whose name, less .jpg, is the label under the tapped
        // cell.
        assertEquals(name + ".jpg", new File(next.getStringExtra("image")).getName());

        // Share (the menu item's onClick): one PDF page per image, in name order
        toolbar.getMenu().performIdentifierAction(R.id.share, 0);
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // PDF stream is read from the inner intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            PdfReader pdf = new PdfReader(in);
            assertEquals(2, pdf.getNumberOfPages());
            // Page widths follow the image sizes in name order, within half a point: 400 for the
            // first page, 300 for the second.
            assertEquals(400, pdf.getPageSize(1).getWidth(), 0.5);
            assertEquals(300, pdf.getPageSize(2).getWidth(), 0.5);
        }
    }

    @Test
    public void cameraScanAddsAPageWithItsOriginalAndTheGridRefreshes() throws Exception {
        File doc = Pages.document();
        DocDisplayActivity activity = Robolectric.buildActivity(DocDisplayActivity.class,
                new Intent().putExtra("currentDir", doc.getAbsolutePath())).setup().get();
        activity.performAction(activity.findViewById(R.id.camera));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(4, scan.intent.getIntExtra("selectContent", 0));

        // Both result images sit in the temp originals folder, as a real scan leaves them; the
        // processed image becomes the page and the original is kept under the document's originals
        // path.
        File processed = Pages.page(new File(FileUtils.getTempOriginalsDir(), "p.jpg"), 30, 40);
        File original = Pages.page(new File(FileUtils.getTempOriginalsDir(), "o.jpg"), 60, 80);
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("scannedResult", Uri.fromFile(processed))
                .putExtra("scannedResultOriginalBitMap", Uri.fromFile(original)));
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The count is polled, since the grid refreshes only after later looper work.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertEquals(3, grid.getAdapter().getItemCount());
        // The scan's original is kept, so the originals folder for this document now holds exactly
        // one file.
        assertEquals(1, new File(FileUtils.toOriginalPath(doc.getAbsolutePath())).list().length);

        // A single scanned picture is written into the document as a new page
        File picture = Pages.page(new File(FileUtils.getTempOriginalsDir(), "s.jpg"), 50, 70);
        // Request code 1237 with only scannedResult adds the picture as a page; the count is
        // checked without waiting, and no toast may appear.
        activity.onActivityResult(1237, Activity.RESULT_OK, new Intent().putExtra("scannedResult", Uri.fromFile(picture)));
        assertEquals(4, grid.getAdapter().getItemCount());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void savingDialogComesBackAfterRotation() throws Exception {
        ActivityController<DocDisplayActivity> controller = Robolectric.buildActivity(DocDisplayActivity.class,
                new Intent().putExtra("currentDir", Pages.document().getAbsolutePath())).setup();
        ResourcesFlusher.showProgressDialog(controller.get(), "Saving");
        // recreate() destroys and rebuilds the activity; the dialog must come back as the fragment
        // tagged progress with the same message.
        controller.recreate();
        DialogFragment restored = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag("progress");
        assertEquals("Saving", shadowOf((ProgressDialog) restored.getDialog()).getMessage().toString());
    }

    @Test
    public void squareLayoutIsHalfAgainAsTallAsWide() {
        SquareLayout layout = new SquareLayout(RuntimeEnvironment.getApplication());
        // The height spec sets no limit, so the height comes from the width alone: 200 wide gives
        // 300 tall.
        layout.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, layout.getMeasuredWidth());
        assertEquals(300, layout.getMeasuredHeight());
    }
}
