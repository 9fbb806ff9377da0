/*
 * Draws the toggle widgets. Each instance is linked to a global variable name and a label, stored
 * in the "ToggleAppWidget" preferences under keys that end with the widget id.
 * WidgetOkClickListener writes these keys and onDeleted removes them. Each broadcast redraws every
 * instance, so the colour follows the variable's current value. A click on the button sends
 * TOGGLE_GLOBAL_VARIABLE with the variable name to ActionManagerService.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;

@SuppressWarnings({"HardCodedStringLiteral", "ContextShouldBeContext"})
public class ToggleAppWidgetProvider extends AppWidgetProvider {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class first dispatches the standard widget broadcasts; then, whatever the action,
    // every instance is redrawn.
    super.onReceive(context, intent);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName thisWidget = new ComponentName(context, ToggleAppWidgetProvider.class);
    int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

    onUpdate(context, appWidgetManager, allWidgetIds);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    final int n = appWidgetIds.length;
    for (int i = 0; i < n; i++) {
      int appWidgetId = appWidgetIds[i];
      updateWidget(context, appWidgetManager, appWidgetId);
    }
  }

  // Does nothing while the service is down or before the widget has a variable saved, so the
  // widget keeps its previous look.
  public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
    final ActionManagerService actionManagerService = ActionManagerServiceHolder.instance.getService();
    if (actionManagerService != null) {
      SharedPreferences sharedPreferences = context.getSharedPreferences("ToggleAppWidget", Context.MODE_PRIVATE);

      final String globalVariableName = sharedPreferences.getString("toggle_app_widget_global_variable_" + appWidgetId, null);
      // May be null when no label was saved; the button then shows no text.
      final String text = sharedPreferences.getString("toggle_app_widget_text_" + appWidgetId, null);
      if (globalVariableName != null) {
        Object value = actionManagerService.getGlobalVariables().get(globalVariableName);
        // Only Boolean.TRUE counts as on; a missing value, null or the string "true" all show as
        // off.
        boolean on = Boolean.TRUE.equals(value);

        Intent intent = new Intent(context, ActionManagerService.class);
        intent.setAction("ch.talnofen.pgam.androidautomagic.intent.action.TOGGLE_GLOBAL_VARIABLE");
        intent.putExtra("toggle_widget_global_variable_name", globalVariableName);
        // The request code comes from the variable name, so widgets bound to the same variable
        // share one PendingIntent, and FLAG_UPDATE_CURRENT keeps it valid for all of them.
        PendingIntent pendingIntent = PendingIntent.getService(context, globalVariableName.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.toggle_appwidget);
        views.setOnClickPendingIntent(R.id.button, pendingIntent);
        views.setTextViewText(R.id.button, text);
        // A green strip marks on and a dark grey one marks off.
        views.setInt(R.id.state_text_view, "setBackgroundColor", on ? Color.rgb(0, 200, 0) : Color.rgb(70, 70, 70));

        appWidgetManager.updateAppWidget(appWidgetId, views);
      }
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("ToggleAppWidget", Context.MODE_PRIVATE);

    SharedPreferences.Editor editor = sharedPreferences.edit();
    for (int appWidgetId : appWidgetIds) {
      editor.remove("toggle_app_widget_global_variable_" + appWidgetId);
      editor.remove("toggle_app_widget_text_" + appWidgetId);
    }
    // commit writes synchronously before the base class handles the deletion.
    editor.commit();

    super.onDeleted(context, appWidgetIds);
  }
}
