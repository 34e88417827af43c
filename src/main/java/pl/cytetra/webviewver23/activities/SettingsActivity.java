/*
 * Shows the preference screen from R.xml.preferences, which holds the list_lang and list_ebay
 * values the fragments read.
 */
package pl.cytetra.webviewver23.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import pl.cytetra.webviewver23.R;

public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
