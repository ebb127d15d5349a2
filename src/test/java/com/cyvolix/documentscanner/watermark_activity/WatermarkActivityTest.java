/*
 * Follows a page from the viewer to the watermark screen and back. The watermark tab in
 * ImageViewActivity starts WatermarkActivity for a result. The test builds that activity from the
 * very intent that was started, and after Apply it passes the result back to the viewer. The page
 * file on disk connects the two screens and is compared byte for byte at each step.
 */
package com.cyvolix.documentscanner.watermark_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.pagedisplay_activity.ImageViewActivity;
import com.cyvolix.documentscanner.pagedisplay_activity.Pages;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WatermarkActivityTest {

    @Test
    public void refusesAnEmptyTextThenWatermarksThePageAndTheViewerRereadsIt() throws Exception {
        // The page comes from Pages.document(); its bytes are read first so later changes can be
        // detected.
        File page = new File(Pages.document(), "1000.jpg");
        byte[] before = Files.readAllBytes(page.toPath());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class,
                new Intent().putExtra("image", page.getAbsolutePath())).setup().visible().get();
        ((BottomNavigationView) viewer.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_watermark);
        Intent started = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertEquals(WatermarkActivity.class.getName(), started.getComponent().getClassName());

        WatermarkActivity activity = Robolectric.buildActivity(WatermarkActivity.class, started).setup().visible().get();
        // Apply with no text shows a toast, keeps the screen open and leaves the page unchanged.
        activity.findViewById(R.id.apply).performClick();
        assertEquals(activity.getString(R.string.watermark_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(Arrays.equals(before, Files.readAllBytes(page.toPath())));

        ((EditText) activity.findViewById(R.id.watermark_text)).setText("CONFIDENTIAL");
        activity.findViewById(R.id.apply).performClick();
        // With text, Apply finishes the screen right away, and the page bytes have already changed
        // by then.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertFalse(Arrays.equals(before, Files.readAllBytes(page.toPath())));

        Drawable shown = ((ImageView) viewer.findViewById(R.id.imageViewLoad)).getDrawable();
        // Returning RESULT_OK makes the viewer load a new drawable; assertNotSame compares by
        // object identity.
        shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, null);
        assertNotSame(shown, ((ImageView) viewer.findViewById(R.id.imageViewLoad)).getDrawable());
    }
}
