/*
 * Shows the camera preference screen and fills the camResolutions list's entries and values from
 * the "cameraResolutions" argument built by CameraScanFragment.showCameraSettings. On click, the
 * listener reloads both from the arguments and returns false, so the list's normal selection
 * dialog still opens.
 */
package com.cyvolix.documentscanner.scan_activity.fragments;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.cyvolix.documentscanner.R;

public class CameraSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
        addPreferencesFromResource(R.xml.camera_preferences);
        ListPreference preference = findPreference("camResolutions");
        CharSequence[] array = getArguments().getCharSequenceArray("cameraResolutions");
        // Entries and values are the same strings, so the stored value is the displayed
        // WIDTHxHEIGHT text.
        preference.setEntries(array);
        preference.setEntryValues(array);
        preference.setOnPreferenceClickListener(pref -> {
            CharSequence[] currentResolutions = getArguments().getCharSequenceArray("cameraResolutions");
            preference.setEntries(currentResolutions);
            preference.setEntryValues(currentResolutions);
            return false;
        });
    }
}
