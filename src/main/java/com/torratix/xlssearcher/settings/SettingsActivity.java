/*
 * An activity whose whole content is the settings fragment, added on first creation only.
 */
package com.torratix.xlssearcher.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows SettingsFragment; MainActivity reloads the preferences when it returns.
 */
public class SettingsActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment manager restores the fragment on recreation; replacing it would discard its
    // restored state.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, new SettingsFragment())
        .commit();
    }
  }
}
