package com.cyratec.cyratec;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: the server the app loads (default_server).
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }
}
