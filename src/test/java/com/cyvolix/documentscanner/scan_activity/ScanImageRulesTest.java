/*
 * Calls ResourcesFlusher's static image members directly on OpenCV Mats, without going through the
 * screens. One activity run checks the fallback when no sheet is found. Corner detection is a
 * chain: findContours, then largestQuadrilateral, then cornersByPosition, and the map that results
 * feeds warpToRectangle. blackAndWhite, enhanceColor and whitenBackground change the Mat passed to
 * them. The image is the one from GalleryScanTest.writeSheet, so the expected corners are
 * GalleryScanTest.SHEET.
 */
package com.cyvolix.documentscanner.scan_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import androidx.appcompat.app.ResourcesFlusher;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.TestSupport;
import com.cyvolix.documentscanner.scan_activity.fragments.ScanPreviewFragment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * ResourcesFlusher's image members: edge detection, warp, filters.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanImageRulesTest {
    /**
     * Folder where sheet.jpg and blank.jpg are written.
     */
    private File scannerDir;

    @Before
    public void setUp() throws Exception {
        // OpenCV must be loaded before any Mat is created.
        OpenCVLoader.initDebug();
        scannerDir = TestSupport.resetStorage();
    }

    private Mat sheet() {
        // Writes the sheet JPEG and reads it back, so each call returns a new 3-channel BGR Mat
        // decoded from a file.
        return Imgcodecs.imread(GalleryScanTest.writeSheet(new File(scannerDir, "sheet.jpg"), true).getPath());
    }

    @Test
    public void cornersComeInWarpOrderAndBlankImagesFallBackToTheWholeImage() throws Exception {
        // Detected on BGR (a photo) and on RGBA (a preview frame) alike
        Mat rgba = new Mat();
        // The conversion adds a fourth channel and swaps red and blue, so detection is tested on
        // both layouts.
        Imgproc.cvtColor(sheet(), rgba, Imgproc.COLOR_BGR2RGBA);
        for (Mat mat : Arrays.asList(sheet(), rgba)) {
            // The chain's result is a map from index to point, with 0 to 3 in SHEET's order.
            Map<Integer, PointF> corners = ResourcesFlusher.cornersByPosition(ResourcesFlusher.largestQuadrilateral(ResourcesFlusher.findContours(mat)));
            for (int i = 0; i < 4; i++) {
                assertEquals(GalleryScanTest.SHEET[i].x, corners.get(i).x, 6);
                assertEquals(GalleryScanTest.SHEET[i].y, corners.get(i).y, 6);
            }
            // The warp keeps only the sheet
            Mat warped = ResourcesFlusher.warpToRectangle(mat, corners.get(0).x, corners.get(0).y, corners.get(1).x, corners.get(1).y,
                    corners.get(2).x, corners.get(2).y, corners.get(3).x, corners.get(3).y);
            // The warp keeps the channel count: 3 stays 3 and 4 stays 4.
            assertEquals(mat.channels(), warped.channels());
            // The first channel is blue 200 in BGR and red 240 in RGBA, against 40 for the table.
            // A mean above 150 holds only if the table is mostly cut away.
            assertTrue(Core.mean(warped).val[0] > 150);
        }

        Mat blank = new Mat(800, 600, CvType.CV_8UC3, new Scalar(40, 40, 40));
        // When there is no quadrilateral, the chain ends in null instead of a corner map.
        assertNull(ResourcesFlusher.cornersByPosition(ResourcesFlusher.largestQuadrilateral(ResourcesFlusher.findContours(blank))));
        Imgcodecs.imwrite(new File(scannerDir, "blank.jpg").getPath(), blank);
        // The blank image goes through the rescan start to see which corners the crop screen uses
        // when detection finds nothing.
        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("selectContent", 3)
                .putExtra("ImageBasePath", new File(scannerDir, "blank.jpg").getPath())).setup().get();
        Map<Integer, PointF> corners = ((ScanPreviewFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_content)).cropImageView.corners;
        // The fallback is the image's own frame: index 0 at the origin and index 3 at (600, 800).
        assertEquals(new PointF(0, 0), corners.get(0));
        assertEquals(new PointF(600, 800), corners.get(3));
    }

    @Test
    public void filtersDifferFromEachOtherAndTheOriginal() {
        Mat original = sheet();
        // Each filter gets its own clone, because the filters change the Mat they are given.
        Mat bw = original.clone(), color1 = original.clone(), color2 = original.clone();
        ResourcesFlusher.blackAndWhite(bw);
        ResourcesFlusher.enhanceColor(color1);
        ResourcesFlusher.whitenBackground(color2);
        Mat grey = new Mat();
        Imgproc.cvtColor(original, grey, Imgproc.COLOR_BGR2GRAY);
        // Black and white is single-channel, only black and white
        assertEquals(1, bw.channels());
        // Each pixel is 0 or 255, so the two counts add up to the total pixel count.
        assertEquals(bw.total(), countEqual(bw, 0) + countEqual(bw, 255));
        // A distance over 1000 from plain grey shows that thresholding was applied, not just a
        // grey conversion.
        assertTrue(Core.norm(bw, grey) > 1000);
        List<Mat> colours = Arrays.asList(original, color1, color2);
        // Every pair among the original and the two colour filters must differ.
        for (int i = 0; i < 3; i++) {
            for (int j = i + 1; j < 3; j++) {
                assertTrue(Core.norm(colours.get(i), colours.get(j)) > 1000);
            }
        }

        // The bw2 preview (Otsu) differs from the adaptive black and white
        Bitmap bitmap = ResourcesFlusher.matToBitmap(original, true);
        Mat otsu = new Mat();
        // otsuThreshold takes and returns a Bitmap. bitmapToMat gives RGBA, so the result is
        // converted to one grey channel before comparing it with bw.
        Utils.bitmapToMat(ResourcesFlusher.otsuThreshold(bitmap), otsu);
        Imgproc.cvtColor(otsu, otsu, Imgproc.COLOR_RGBA2GRAY);
        assertTrue(Core.norm(otsu, bw) > 1000);

        // BGR reaches the Bitmap as RGB; the filters also take the RGBA the filter screen passes
        int pixel = bitmap.getPixel(300, 150);
        assertEquals(240, Color.red(pixel), 4);
        assertEquals(200, Color.blue(pixel), 4);
        Mat rgba = new Mat();
        Utils.bitmapToMat(bitmap, rgba);
        ResourcesFlusher.enhanceColor(rgba);
        // enhanceColor keeps all 4 channels, while blackAndWhite then reduces the Mat to 1.
        assertEquals(4, rgba.channels());
        ResourcesFlusher.blackAndWhite(rgba);
        assertEquals(1, rgba.channels());
    }

    /**
     * compare sets 255 where a pixel equals value and 0 elsewhere, so countNonZero gives the
     * number of matching pixels.
     */
    private static int countEqual(Mat mat, int value) {
        Mat mask = new Mat();
        Core.compare(mat, new Scalar(value), mask, Core.CMP_EQ);
        return Core.countNonZero(mask);
    }
}
