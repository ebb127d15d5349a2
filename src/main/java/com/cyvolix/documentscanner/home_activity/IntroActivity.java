/*
 * Runs the first-start walkthrough as an AppIntro2 wizard and reports the outcome through the
 * activity result. Slides come from two string arrays and are matched by index to the icon and
 * gradient arrays. Camera and storage permissions are requested as a required step at slide 2.
 * Finishing clears the firstStart flag, marks the scanner folder with .nomedia and returns
 * RESULT_OK. Skipping returns RESULT_CANCELED with no flag written, and immersive mode is
 * reapplied after resume, slide moves and permission dialogs.
 */
package com.cyvolix.documentscanner.home_activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.app.ResourcesFlusher;
import androidx.fragment.app.Fragment;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.helpers.FileUtils;
import com.github.appintro.AppIntro2;
import com.github.appintro.AppIntroFragment;
import com.github.appintro.model.SliderPage;

import java.io.File;
import java.io.IOException;

public class IntroActivity extends AppIntro2 {

    /**
     * Entry i belongs to slide i, so there must be at least as many icons and gradients as intro
     * titles, or onCreate throws on the index.
     */
    public int[] iconResIds = {R.drawable.scanner, R.drawable.access_white, R.drawable.sync_drive, R.drawable.ic_done_white_no_circle};

    public int[] gradientResIds = {R.drawable.intro_gradient1, R.drawable.intro_gradient4, R.drawable.intro_gradient3, R.drawable.intro_gradient2};

    // Immersive full screen: hides the status and navigation bars
    public final void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        String[] intro_title = getResources().getStringArray(R.array.intro_title);
        String[] intro_description = getResources().getStringArray(R.array.intro_description);
        setImmersiveMode();
        showStatusBar(false);
        setWizardMode(true);
        // intro_description must have at least as many entries as intro_title for the same reason.
        for (int i = 0; i < intro_title.length; i++) {
            addSlide(
                    AppIntroFragment.newInstance(
                            new SliderPage(intro_title[i], intro_description[i], iconResIds[i], 0, 0, 0,
                                    0, 0, null, null, gradientResIds[i]
                            )));
        }
        askForPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2, true);
    }

    public void onDonePressed(Fragment fragment) {
        super.onDonePressed(fragment);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        edit.putBoolean("firstStart", false);
        edit.apply();
        // The .nomedia file tells Android's media scanner to skip the folder, keeping scans out of
        // gallery apps. If creating it throws, the error is only printed and the activity still
        // finishes with RESULT_OK.
        File file = new File(FileUtils.getScannerDir(), ".nomedia");
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    public void onSlideChanged(Fragment oldFragment, Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }

    @Override
    public void onNextSlide() {
        super.onNextSlide();

        hideSystemUi();
    }

    @Override
    public void onUserDeniedPermission(String permissionName) {
        super.onUserDeniedPermission(permissionName);
        ResourcesFlusher.showPermissionDialog(this, false);
        hideSystemUi();
    }

    @Override
    public void onUserDisabledPermission(String permissionName) {
        super.onUserDisabledPermission(permissionName);
        // true is passed only here, where the user has permanently disabled the permission rather
        // than denying it once.
        ResourcesFlusher.showPermissionDialog(this, true);
        hideSystemUi();
    }

    @Override
    public void onResume() {
        super.onResume();

        hideSystemUi();
    }
}
