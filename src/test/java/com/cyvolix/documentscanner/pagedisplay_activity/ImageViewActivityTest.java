/*
 * Checks the single-page viewer: showing the page, rotating, renaming, sharing, rescanning from
 * the original copy, and deleting. Each test builds new storage through Pages.document(), so no
 * files carry over between tests. The static helpers open the activity on a path, read image
 * bounds from disk, and fetch the latest dialog after idling the main looper. rename chains these
 * steps through the edit menu's dialog. Rotation and rename results are checked on the files
 * themselves, not only on the screen.
 */
package com.cyvolix.documentscanner.pagedisplay_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageViewActivityTest {

    static ImageViewActivity open(File page) {
        Intent intent = new Intent().putExtra("image", page.getAbsolutePath());
        return Robolectric.buildActivity(ImageViewActivity.class, intent).setup().visible().get();
    }

    /**
     * With inJustDecodeBounds set, decodeFile reads only the header and fills outWidth and
     * outHeight without allocating pixels, so this is a cheap way to see what rotation wrote to
     * disk.
     */
    static int[] size(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new int[]{options.outWidth, options.outHeight};
    }

    static AlertDialog dialog() {
        // The dialog is shown by work posted to the main looper, so the looper must be idled
        // before ShadowDialog can return it.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Goes through the same path a user takes: edit menu item, name typed into the dialog's input,
     * positive button. It then idles so the rename's follow-up work has finished before the caller
     * asserts.
     */
    void rename(ImageViewActivity activity, String name) {
        shadowOf(activity).clickMenuItem(R.id.edit);
        AlertDialog dialog = dialog();
        TestSupport.input(dialog).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsRotatesRenamesAndSharesThePage() throws Exception {
        File page = new File(Pages.document(), "1000.jpg");
        // The original copy is only 40x30, while document() made the page 400x300, so any width
        // seen later shows which of the two files was used.
        File original = Pages.page(new File(FileUtils.toOriginalPath(page.getAbsolutePath())), 40, 30);
        ImageViewActivity activity = open(page);
        BitmapDrawable shown = (BitmapDrawable) ((android.widget.ImageView) activity.findViewById(R.id.imageViewLoad)).getDrawable();
        // A width of 400 shows the viewer displays the processed page, not its 40-wide original.
        assertEquals(400, shown.getBitmap().getWidth());

        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        // The tabs not selected show their labels too
        for (int id : new int[]{R.id.tab_ocr, R.id.tab_rotate, R.id.tab_watermark}) {
            // The small label view belongs to the Material bottom navigation item, and it must
            // stay visible on tabs that are not selected.
            View label = tabs.findViewById(id).findViewById(com.google.android.material.R.id.navigation_bar_item_small_label_view);
            assertEquals(View.VISIBLE, label.getVisibility());
        }
        // Selecting the rotate tab turns the 400x300 page on disk into 300x400, a quarter turn
        // written back to the same file.
        tabs.setSelectedItemId(R.id.tab_rotate);
        assertEquals(300, size(page)[0]);
        assertEquals(400, size(page)[1]);

        // Illegal characters are refused and nothing moves
        rename(activity, "a:b.jpg");
        // The toast only has to start with the illegal-characters message; the colon in "a:b.jpg"
        // triggers it and the page keeps its name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.toast_error_fail_folder_create_illegal_chars)));
        assertTrue(page.exists());

        rename(activity, "Receipt.jpg");
        File renamed = new File(page.getParentFile(), "Receipt.jpg");
        assertFalse(page.exists());
        assertTrue(renamed.exists());
        // A rename moves the original copy as well, giving it the same new name in its own folder.
        assertFalse(original.exists());
        assertTrue(new File(original.getParentFile(), "Receipt.jpg").exists());
        // The toolbar title is the file name without its ".jpg" extension.
        assertEquals("Receipt", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());

        // Later actions act on the renamed file
        tabs.setSelectedItemId(R.id.tab_rotate);
        // Selecting the rotate tab again turns the renamed file from 300 back to 400 wide, which
        // shows the activity now works on the new path.
        assertEquals(400, size(renamed)[0]);
        shadowOf(activity).clickMenuItem(R.id.tab_share);
        // As on the OCR screen, the share goes through a chooser, and the JPEG send intent sits in
        // its EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI path ends in the document folder and the new name, so the share uses the
        // renamed file.
        assertTrue(uri.getPath().endsWith("/Doc/Receipt.jpg"));

        // Moved into a new folder, the original follows into that folder's original copy
        FileUtils.moveFile(renamed, new File(FileUtils.getScannerDir(), "Folder_New/Doc/Receipt.jpg"));
        // FileUtils.moveFile also moves the page's original, to the same relative path under the
        // originals directory.
        assertTrue(new File(FileUtils.getOriginalDir(), "Folder_New/Doc/Receipt.jpg").exists());
    }

    @Test
    public void rescanOfTheOriginalReplacesThePage() throws Exception {
        File page = new File(Pages.document(), "1000.jpg");
        File original = Pages.page(new File(FileUtils.toOriginalPath(page.getAbsolutePath())), 40, 30);
        ImageViewActivity activity = open(page);
        // The rescan button starts the scan screen for a result with selectContent 3 and passes
        // the original copy, not the page, as "ImageBasePath".
        activity.findViewById(R.id.editscan).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(3, scan.getIntExtra("selectContent", 0));
        assertEquals(original.getAbsolutePath(), scan.getStringExtra("ImageBasePath"));

        File rescanned = Pages.page(new File(FileUtils.getTempOriginalsDir(), "crop.jpg"), 20, 50);
        // The result is delivered by hand with a 20x50 crop in the temp originals directory as
        // "scannedResult".
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("scannedResult", Uri.fromFile(rescanned)));
        // The page now has the crop's 20 width, while the original keeps its 40, so a rescan
        // replaces only the page.
        assertEquals(20, size(page)[0]);
        assertEquals(40, size(original)[0]);
    }

    @Test
    public void deleteAsksThenRemovesThePage() throws Exception {
        File page = new File(Pages.document(), "1000.jpg");
        ImageViewActivity activity = open(page);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_delete);
        // Selecting the delete tab only opens a confirmation dialog; the page is still on disk
        // until the positive button is clicked.
        AlertDialog dialog = dialog();
        assertTrue(page.exists());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.exists());
        // After the delete the activity finishes itself, since there is no page left to show.
        assertTrue(activity.isFinishing());
    }
}
