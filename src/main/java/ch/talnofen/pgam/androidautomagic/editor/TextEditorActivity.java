/*
 * Shows text passed in the intent extra "text" in an editable field and lets the user jump to its
 * start or end, reformat it as indented XML, or open the editor settings. Font size, typeface and
 * line wrap come from the default shared preferences. onCreate registers the activity as a
 * listener and onDestroy removes it; in between, a change to any of the three editor keys is
 * applied at once.
 */
package ch.talnofen.pgam.androidautomagic.editor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

public class TextEditorActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @NonNls
    private static final Logger LOG = Logger.getLogger(TextEditorActivity.class.getName());

    @NotNull
    private EditText editText;

    @NotNull
    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.text_editor_activity);

        editText = (EditText) findViewById(R.id.text_editor_edit_text);

        // Makes the field at least as wide as the display, so short text still spans the screen
        // horizontally.
        editText.setMinWidth(getWindowManager().getDefaultDisplay().getWidth());

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // This size from "log_font_size" is replaced a few lines later by
        // applyTextEditorPreferences, which reads "text_editor_font_size"; a stored value that is
        // not an integer makes parseInt throw here.
        editText.setTextSize(Integer.parseInt(preferences.getString("log_font_size", "12")));

        preferences.registerOnSharedPreferenceChangeListener(this);

        // Runs after registration so the settings in effect at start-up apply, since no change
        // event fires for them.
        applyTextEditorPreferences();

        final Intent intent = getIntent();
        if (intent != null) {
            final String text = intent.getStringExtra("text");
            if (text != null) {
                editText.setText(text);
            }
        }
    }

    private void applyTextEditorPreferences() {
        // Sizes are stored as strings and parsed here; the default "12" gives 12 scaled pixels,
        // and a non-numeric value throws NumberFormatException.
        final int fontSize = Integer.parseInt(preferences.getString("text_editor_font_size", "12"));
        editText.setTextSize(fontSize);

        final String typefaceString = preferences.getString("text_editor_typeface", "SANS_SERIF");
        if ("SERIF".equals(typefaceString)) {
            editText.setTypeface(Typeface.SERIF);
        } else if ("MONOSPACE".equals(typefaceString)) {
            editText.setTypeface(Typeface.MONOSPACE);
        } else {
            // Any stored value other than "SERIF" or "MONOSPACE", including the default
            // "SANS_SERIF", lands on the sans-serif face.
            editText.setTypeface(Typeface.SANS_SERIF);
        }


        // Line wrap is the inverse of horizontal scrolling: wrap on turns scrolling off, and the
        // default false keeps long lines unwrapped and scrollable.
        if (preferences.getBoolean("text_editor_line_wrap", false)) {
            editText.setHorizontallyScrolling(false);
        } else {
            editText.setHorizontallyScrolling(true);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(@NotNull Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Item ids 1, 2, 3 and 5 are matched by the switch in onOptionsItemSelected, so ids here
        // and there must change together.
        menu.add(0, 1, 0, R.string.menu_up).setIcon(R.drawable.ic_menu_up);
        menu.add(0, 2, 0, R.string.menu_down).setIcon(R.drawable.ic_menu_down);

        menu.add(0, 3, 0, R.string.menu_format_xml).setIcon(R.drawable.ic_menu_eye);

        menu.add(0, 5, 0, R.string.menu_preferences).setIcon(R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NotNull MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case 1: {
                // Puts the cursor before the first character; case 2 puts it after the last one.
                editText.setSelection(0);
                break;
            }
            case 2: {
                editText.setSelection(editText.getText().length());
                break;
            }
            case 3: {
                try {
                    // newTransformer with no stylesheet copies the parsed XML as is, so only its
                    // layout changes and the indent settings below produce the pretty-printed
                    // form.
                    final TransformerFactory transformerFactory = TransformerFactory.newInstance();

                    final Transformer transformer = transformerFactory.newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    // Sets a two-space indent step through the Apache XSLT output property, which
                    // INDENT alone does not fix.
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

                    final String sourceString = editText.getText().toString();

                    // Presizes the buffer to 1.2 times the input, for example 1200 for 1000
                    // characters, leaving room for added line breaks and indentation.
                    final StringWriter writer = new StringWriter((int) (sourceString.length() * 1.2));

                    transformer.transform(new SAXSource(new InputSource(new StringReader(sourceString))), new StreamResult(writer));

                    // The text is replaced only after transform succeeds, so on any failure the
                    // field keeps the user's text.
                    editText.setText(writer.getBuffer().toString());
                } catch (Exception e) {
                    if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.FINE, "Could not format XML", e);
                    }
                    Toast.makeText(TextEditorActivity.this, R.string.text_editor_xml_not_well_formed, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case 5: {
                startActivity(new Intent(this, TextEditorPreferencesActivity.class));

                break;
            }
            default: {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate so the preference store no longer calls back
        // into this destroyed activity.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the three editor keys trigger a reapply, and all three settings are reapplied
        // together whichever one changed; "log_font_size" is not watched.
        if ("text_editor_typeface".equals(key) || "text_editor_font_size".equals(key)
                || "text_editor_line_wrap".equals(key)) {
            applyTextEditorPreferences();
        }
    }

}
