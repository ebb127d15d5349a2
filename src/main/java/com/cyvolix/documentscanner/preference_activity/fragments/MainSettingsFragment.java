/*
 * Builds the settings screen from the preferences XML and recreates the host activity when the
 * theme or language preference changes, so the new choice takes effect at once.
 */
package com.cyvolix.documentscanner.preference_activity.fragments;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.cyvolix.documentscanner.R;

public class MainSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferences);
        // Returning true lets the preference keep its new value.
        findPreference("prefTheme").setOnPreferenceChangeListener((preference, newValue) -> {
            getActivity().recreate();
            return true;
        });
        findPreference("language").setOnPreferenceChangeListener((preference, newValue) -> {
            getActivity().recreate();
            return true;
        });
    }

}
