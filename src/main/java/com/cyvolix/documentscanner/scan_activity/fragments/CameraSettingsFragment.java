package com.cyvolix.documentscanner.scan_activity.fragments;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvolix.documentscanner.R;

public class CameraSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.camera_preferences);
        ListPreference preference = (ListPreference) findPreference("camResolutions");
        // Entries come from the array built in CameraScanFragment.showCameraSettings. A missing
        // argument yields null.
        CharSequence[] array = getArguments().getCharSequenceArray("cameraResolutions");
        preference.a(array);
        preference.W = array;
        // Reloads the same argument array every time it runs and returns false.
        preference.g = pref -> {
            CharSequence[] currentResolutions = getArguments().getCharSequenceArray("cameraResolutions");
            preference.a(currentResolutions);
            preference.W = currentResolutions;
            return false;
        };
    }
}
