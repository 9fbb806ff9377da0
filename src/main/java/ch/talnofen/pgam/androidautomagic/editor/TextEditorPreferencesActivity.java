/*
 * Preference screen inflated from the text_editor_preferences resource and opened by
 * TextEditorActivity's settings item; its edits go to the default shared preferences that activity
 * listens to.
 */
package ch.talnofen.pgam.androidautomagic.editor;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import ch.talnofen.pgam.androidautomagic.R;

import org.jetbrains.annotations.Nullable;

public class TextEditorPreferencesActivity extends PreferenceActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.text_editor_preferences);
    }
}
