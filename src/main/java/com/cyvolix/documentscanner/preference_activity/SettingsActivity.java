/*
 * Settings screen: applies the stored theme and language, shows a toolbar with an up arrow, and
 * hosts MainSettingsFragment in fragment_content.
 */
package com.cyvolix.documentscanner.preference_activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.ResourcesFlusher;
import androidx.appcompat.widget.Toolbar;

import com.cyvolix.documentscanner.R;
import com.cyvolix.documentscanner.preference_activity.fragments.MainSettingsFragment;

/**
 * Hosts the app settings (theme and language) under a toolbar.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate but before setContentView, so the layout is inflated with the
        // chosen theme and strings.
        ResourcesFlusher.applyThemeAndLanguage(this);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation. After a rotation the fragment manager restores the fragment by
        // itself, and replacing it again would create a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_content, new MainSettingsFragment()).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up ends this screen and returns to the one that started it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
