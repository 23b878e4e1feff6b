/*
 * Shows the preference screen that is built from the pref XML resource.
 */
package com.torratix.xlssearcher.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.torratix.xlssearcher.R;

public class SettingsFragment extends PreferenceFragmentCompat {
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.pref);
  }
}
