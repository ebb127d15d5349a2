/*
 * Runs ScanActivity from start to finish under Robolectric, once from a gallery pick and once from
 * a rescan of a stored page. writeSheet draws a synthetic photo of a sheet and saves it as a JPEG.
 * The helpers start the activity, step through the crop screen and then the filter screen, and
 * read the result intent once the activity finishes. SHEET lists the corners in the same order the
 * detected corner map uses for indices 0 to 3. writeSheet and SHEET are also used by
 * ScanImageRulesTest.
 */
package com.cyvolix.documentscanner.scan_activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.scan_activity.fragments.ImageProcessorFragment;
import com.cyvolix.documentscanner.scan_activity.fragments.ScanPreviewFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * ScanActivity's gallery (selectContent 5) and rescan (selectContent 3) starts: crop screen,
 * filter screen, Done.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryScanTest {
    // A bright sheet on a dark table, 600x800 px: corners top-left, top-right, bottom-left, bottom-right
    static final Point[] SHEET = {new Point(100, 120), new Point(500, 100), new Point(80, 700), new Point(520, 680)};

    /**
     * Scanner directory from TestSupport.resetStorage. The gallery test puts its photo in a
     * Pictures folder beside it, and the rescan test puts its page inside it under .original.
     */
    private File scannerDir;

    @Before
    public void setUp() throws Exception {
        // OpenCV's native code must be loaded before any Mat is built, here or in writeSheet.
        OpenCVLoader.initDebug();
        scannerDir = TestSupport.resetStorage();
    }

    // A JPEG of the sheet (with a few dark "text" lines) on the table; a blank grey one without it
    static File writeSheet(File file, boolean withSheet) {
        // Mat takes rows first, so this image is 800 high and 600 wide, filled with a dark grey in
        // BGR order.
        Mat mat = new Mat(800, 600, CvType.CV_8UC3, new Scalar(40, 40, 40));
        if (withSheet) {
            // fillConvexPoly needs the vertices in order around the outline, so SHEET is walked 0,
            // 1, 3, 2 (top-left, top-right, bottom-right, bottom-left). In BGR the fill is blue
            // 200, green 230, red 240, which gives a cream colour.
            Imgproc.fillConvexPoly(mat, new MatOfPoint(SHEET[0], SHEET[1], SHEET[3], SHEET[2]), new Scalar(200, 230, 240));
            // Draws six lines, at y 250, 310, 370, 430, 490 and 550, all within the sheet, so the
            // filters have dark detail to work on.
            for (int y = 250; y < 600; y += 60) {
                Imgproc.line(mat, new Point(180, y), new Point(420, y), new Scalar(60, 60, 160), 6);
            }
        }
        // imwrite does not create folders, so parents such as Pictures or .original/Doc are made
        // first.
        file.getParentFile().mkdirs();
        Imgcodecs.imwrite(file.getAbsolutePath(), mat);
        return file;
    }

    /**
     * Polls through TestSupport.waitFor until the fragment in R.id.fragment_content has the wanted
     * type, then looks it up again and casts it.
     */
    private static <T extends Fragment> T shown(ScanActivity activity, Class<T> type) throws InterruptedException {
        TestSupport.waitFor(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content));
    }

    // Crop as found, pick a filter, Done; the result intent
    private static Intent cropFilterDone(ScanActivity activity, int filterId) throws InterruptedException {
        // The crop button is pressed without moving any corner, so the crop uses the detected
        // corners.
        shown(activity, ScanPreviewFragment.class).getView().findViewById(R.id.cropButton).performClick();
        ImageProcessorFragment filters = shown(activity, ImageProcessorFragment.class);
        // Filter buttons are pressed only once the grey button has a listener, so the press is not
        // lost on a screen that isn't ready.
        TestSupport.waitFor(() -> filters.getView().findViewById(R.id.grey).hasOnClickListeners());
        filters.getView().findViewById(filterId).performClick();
        // A filter puts a new bitmap in currentBitmap. Waiting until it is no longer the same
        // object as originalBitmap shows the filter ran before Done is pressed.
        TestSupport.waitFor(() -> filters.currentBitmap != filters.originalBitmap);
        assertNotEquals(filters.originalBitmap, filters.currentBitmap);
        filters.getView().findViewById(R.id.doneButton).performClick();
        // The result code and intent are read only after the activity reports isFinishing.
        TestSupport.waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    private static ScanActivity pickFromGallery(Intent answer) {
        // selectContent 5 makes setup start a GET_CONTENT picker. The test takes that intent and
        // answers it through receiveResult, as the picker would.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("selectContent", 5)).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // A null answer means the user backed out, so RESULT_CANCELED is sent. Otherwise RESULT_OK
        // is sent with the chosen Uri.
        shadowOf(activity).receiveResult(picker.intent, answer == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
        return activity;
    }

    @Test
    public void galleryPickIsCroppedToTheSheetFilteredAndReturned() throws Exception {
        // The photo sits outside the scanner directory, the way a gallery image would.
        File picked = writeSheet(new File(scannerDir.getParentFile(), "Pictures/photo.jpg"), true);
        ScanActivity activity = pickFromGallery(new Intent().setData(Uri.fromFile(picked)));

        // Each detected corner must be within 6 px of the SHEET corner at the same index, which
        // checks both position and order.
        Map<Integer, PointF> corners = shown(activity, ScanPreviewFragment.class).cropImageView.corners;
        for (int i = 0; i < 4; i++) {
            assertEquals(SHEET[i].x, corners.get(i).x, 6);
            assertEquals(SHEET[i].y, corners.get(i).y, 6);
        }

        Intent result = cropFilterDone(activity, R.id.color_1);
        // Both extras are file Uris, and getPath turns each one into a local path.
        File scanned = new File(((Uri) result.getParcelableExtra("scannedResult")).getPath());
        File original = new File(((Uri) result.getParcelableExtra("scannedResultOriginalBitMap")).getPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds, decodeFile fills only outWidth and outHeight and loads no
        // pixels.
        size.inJustDecodeBounds = true;
        // The warped sheet is about 440 x 580; the original keeps the picked image's size
        BitmapFactory.decodeFile(scanned.getPath(), size);
        // From SHEET the edges measure about 400 on top, 440 on the bottom and 580 on each side.
        // The expected size is therefore the longer edge of each pair, with 10 px allowed for
        // detection error.
        assertEquals(440, size.outWidth, 10);
        assertEquals(580, size.outHeight, 10);
        BitmapFactory.decodeFile(original.getPath(), size);
        // Exact sizes, with no margin: the original is not resized.
        assertEquals(600, size.outWidth);
        assertEquals(800, size.outHeight);
    }

    @Test
    public void cancelledOrUnreadablePickEndsWithoutAPage() throws Exception {
        // A cancel needs no waiting: the activity is already finishing when receiveResult returns.
        ScanActivity cancelled = pickFromGallery(null);
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // (Robolectric decodes bytes that are no image as a blank stand-in bitmap: a gone file it can't)
        File gone = new File(scannerDir, "gone.jpg");
        // This file was never written, so the image cannot be decoded.
        ScanActivity unreadable = pickFromGallery(new Intent().setData(Uri.fromFile(gone)));
        // Unlike the cancel, this case is awaited, because it finishes only after the image fails
        // to open.
        TestSupport.waitFor(unreadable::isFinishing);
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());
        assertEquals(unreadable.getString(R.string.cant_open_image), ShadowToast.getTextOfLatestToast());
        // No fragment was ever shown, so the crop screen was never reached.
        assertNull(unreadable.getSupportFragmentManager().findFragmentById(R.id.fragment_content));
    }

    @Test
    public void rescanReplacesNothingButReturnsANewFilteredPage() throws Exception {
        // The page is saved under .original in the scanner directory. Its bytes are kept to show
        // later that the rescan leaves them unchanged.
        File original = writeSheet(new File(scannerDir, ".original/Doc/page.jpg"), true);
        byte[] before = Files.readAllBytes(original.toPath());
        // selectContent 3 together with ImageBasePath opens that stored image directly on the crop
        // screen, with no picker.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class,
                new Intent().putExtra("selectContent", 3).putExtra("ImageBasePath", original.getPath())).setup().get();

        Intent result = cropFilterDone(activity, R.id.bw);
        File scanned = new File(((Uri) result.getParcelableExtra("scannedResult")).getPath());
        assertTrue(scanned.exists());
        // Canonical paths compare real locations, so a different spelling of the same file still
        // counts as the same.
        assertNotEquals(original.getCanonicalPath(), scanned.getCanonicalPath());
        assertArrayEquals(before, Files.readAllBytes(original.toPath()));
        // Black and white: the cream sheet came out white
        int pixel = BitmapFactory.decodeFile(scanned.getPath()).getPixel(20, 20);
        assertTrue(Color.red(pixel) > 245 && Color.blue(pixel) > 245);
    }
}
