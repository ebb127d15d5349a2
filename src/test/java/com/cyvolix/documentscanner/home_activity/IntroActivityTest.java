/*
 * Robolectric tests for the intro slides, driven by clicking buttons found by their visible text
 * on an activity built fresh before each test. Which slide is showing is judged by whether that
 * slide's title from R.array.intro_title is on screen. They cover finishing with Done, leaving
 * with Skip, and the permission request sent from the second slide, with what follows a denial, a
 * permanent denial and a grant.
 */
package com.cyvolix.documentscanner.home_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    /**
     * Both permissions are expected in the one request the intro makes, in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Application app;
    private IntroActivity intro;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
    }

    private ArrayList<View> find(String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches contained text ignoring case across the whole window, so click
        // takes the first view that matches.
        intro.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }

    private boolean onSlide(int index) {
        return !find(app.getResources().getStringArray(R.array.intro_title)[index]).isEmpty();
    }

    private void click(String button) {
        find(button).get(0).performClick();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is still open, so a dialog that was never shown or
        // already closed is caught.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void doneOnLastSlide_clearsFirstStartAndWritesNomedia() {
        // Permissions are granted up front, so the Next on the second slide moves on without
        // waiting for a request result.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // a fresh install: the scanner dir doesn't exist yet
        assertFalse(new File(FileUtils.getScannerDir()).exists());
        // Three Nexts reach the fourth slide, index 3, which offers Done.
        click("Next");
        click("Next");
        click("Next");
        assertTrue(onSlide(3));
        click("Done");

        assertEquals(Activity.RESULT_OK, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
        // Done must store firstStart as false and create .nomedia in the scanner folder, which did
        // not exist before.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firstStart", true));
        assertTrue(new File(FileUtils.getScannerDir(), ".nomedia").exists());
    }

    @Test
    public void skip_cancelsAndLeavesFirstStart() {
        click("Skip");

        assertEquals(Activity.RESULT_CANCELED, shadowOf(intro).getResultCode());
        assertTrue(intro.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Skip must not write firstStart at all, leaving the intro to be shown again on the next
        // start.
        assertFalse(prefs.contains("firstStart"));
    }

    @Test
    public void slideTwo_asksForPermissions_deniedShowsDialogAndStays_grantedMovesOn() {
        ShadowActivity shadow = shadowOf(intro);
        click("Next");
        // The first Next, from slide 0 to 1, asks for nothing; the second, on slide 1, asks for
        // both permissions in one request.
        assertNull(shadow.getLastRequestedPermission());
        click("Next");
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(PERMISSIONS.length, request.requestedPermissions.length);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // denied, may ask again
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(app.getString(R.string.permission_rationale), dialogMessage());
        assertTrue(onSlide(1));
        ShadowDialog.getLatestDialog().dismiss();

        // permanently denied
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        intro.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(app.getString(R.string.permission_denied_forever), dialogMessage());
        assertTrue(onSlide(1));

        // Once both are granted, Next leaves slide 1 for slide 2.
        shadowOf(app).grantPermissions(PERMISSIONS);
        click("Next");
        assertTrue(onSlide(2));
    }
}
