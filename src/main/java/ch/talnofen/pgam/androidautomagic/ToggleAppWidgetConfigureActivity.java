/*
 * Configuration screen for a new toggle widget. It reads the widget id from the launching intent
 * and sets a canceled result carrying that id first, so leaving the screen without confirming adds
 * no widget. When the service is running, the field suggests global variable names from it. The OK
 * and cancel listeners finish the setup, and WidgetOkClickListener uses appWidgetId to build its
 * preference keys.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings("HardCodedStringLiteral")
public class ToggleAppWidgetConfigureActivity extends Activity {

  /**
   * Stays 0 when the intent has no extras; it is INVALID_APPWIDGET_ID when the extras lack the id.
   */
  int appWidgetId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    Intent resultValue = new Intent();
    resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_CANCELED, resultValue);

    setContentView(R.layout.toggle_app_widget_configure_activity);

    TextView helpTextView = findViewById(R.id.toggle_widget_help_text_view);
    helpTextView.setText(Html.fromHtml(getString(R.string.toggle_widget_help_text)));

    AutoCompleteTextView globalVariableAutoCompleteTextView = findViewById(R.id.global_variable_auto_complete_text_view);
    // Puts the cursor after any preset text in the field.
    globalVariableAutoCompleteTextView.setSelection(globalVariableAutoCompleteTextView.getText().length());

    ActionManagerService actionManagerService = ActionManagerServiceHolder.instance.getService();
    // Without the service there are no suggestions, but a name can still be typed by hand.
    if (actionManagerService != null) {
      Collection<String> globalVariableNames = PlaceholderFormatter.getGlobalVariableNames(actionManagerService);
      ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(globalVariableNames));
      globalVariableAutoCompleteTextView.setAdapter(adapter);

      // A click opens the full suggestion list without typing anything first.
      globalVariableAutoCompleteTextView.setOnClickListener(new WidgetVariableDropDownListener(this, globalVariableAutoCompleteTextView));
    }


    final EditText titleEditText = findViewById(R.id.title_edit_text);

    final Button okButton = findViewById(R.id.ok_button);
    Button cancelButton = findViewById(R.id.cancel_button);

    okButton.setOnClickListener(new WidgetOkClickListener(this, globalVariableAutoCompleteTextView, titleEditText));

    cancelButton.setOnClickListener(new WidgetCancelClickListener(this));

    super.onCreate(savedInstanceState);
  }

}
