package ch.talnofen.pgam.androidautomagic;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import org.jetbrains.annotations.Nullable;

/**
 * Shows the app's settings, defined in preferences; the service and the screens read them from
 * the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, which sets up the list the XML preferences are added to.
        addPreferencesFromResource(R.xml.preferences);
    }
}
