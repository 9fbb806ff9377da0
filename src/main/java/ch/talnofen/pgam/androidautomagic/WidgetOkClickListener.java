/*
 * Confirms the widget setup. It checks the typed variable name, saves the name and label under
 * keys built from the widget id, draws the widget at once and returns RESULT_OK with that id.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.util.DialogUtils;

@SuppressWarnings("HardCodedStringLiteral")
class WidgetOkClickListener
    implements View.OnClickListener {

  final ToggleAppWidgetConfigureActivity activity;
  final AutoCompleteTextView view;
  final EditText text;

  WidgetOkClickListener(ToggleAppWidgetConfigureActivity activity, AutoCompleteTextView view, EditText text) {
    this.activity = activity;
    this.view = view;
    this.text = text;
  }

  @Override
  public void onClick(View view1) {
    String s = view.getText().toString();

    // For example "myvar" fails this prefix check, "global_" fails the length check below, and
    // "global_x" is accepted.
    if (!s.startsWith("global_")) {
      DialogUtils.showValidationMessage(activity, activity.getString(R.string.global_variable_must_start_with_global_message));
    } else if (view.length() <= "global_".length()) {
      DialogUtils.showValidationMessage(activity, activity.getString(R.string.global_variable_is_too_short_message));
    } else {
      SharedPreferences sharedPreferences = activity.getSharedPreferences("ToggleAppWidget", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = sharedPreferences.edit();
      editor.putString("toggle_app_widget_global_variable_" + activity.appWidgetId, s);
      editor.putString("toggle_app_widget_text_" + activity.appWidgetId, text.getText().toString());
      // Saved before updateWidget, because that method reads these keys.
      editor.commit();

      AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(activity);

      // Draws the widget right away, since the host does not request an update for a widget that
      // has a configuration screen.
      ToggleAppWidgetProvider.updateWidget(activity, appWidgetManager, activity.appWidgetId);

      Intent resultValue = new Intent();
      resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, activity.appWidgetId);
      activity.setResult(Activity.RESULT_OK, resultValue);

      activity.finish();
    }
  }
}
