/*
 * Checks the toggle home screen widget. Its configure screen binds a widget id to a global
 * variable and a title, after which the widget shows the title and a colour for the variable's
 * value. A click flips the variable through the service. Names without the global_ prefix, or with
 * nothing after it, are refused with an error dialog.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToggleWidgetTest {

  private static int colour(View widget) {
    // The state is read only from the background of the state text view, which must be a
    // ColorDrawable for the cast to hold.
    return ((ColorDrawable) widget.findViewById(R.id.state_text_view).getBackground()).getColor();
  }

  private static Activity configure(AppHost host, int id, String variable) {
    // The widget id goes in as the configure intent's extra. Typing the variable and title and
    // then tapping OK completes the configuration.
    host.startActivity(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
        .setClass(host.app, ToggleAppWidgetConfigureActivity.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id), null, -1);
    Activity screen = host.top();
    ((TextView) screen.findViewById(R.id.global_variable_auto_complete_text_view)).setText(variable);
    ((TextView) screen.findViewById(R.id.title_edit_text)).setText("Light");
    host.tap("OK");
    return screen;
  }

  @Test
  public void aConfiguredWidgetTogglesItsVariableThroughTheService() {
    AppHost host = AppHost.launchReady();
    ActionManagerService service = host.service();
    service.getGlobalVariables().set("global_light", false);
    AppWidgetManager manager = AppWidgetManager.getInstance(host.app);
    int id = shadowOf(manager).createWidget(ToggleAppWidgetProvider.class, R.layout.toggle_appwidget);

    Activity screen = configure(host, id, "global_light");
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    View widget = shadowOf(manager).getViewFor(id);
    assertEquals("Light", ((Button) widget.findViewById(R.id.button)).getText().toString());
    // Grey 70,70,70 stands for false; after the toggle to true the same widget turns green
    // 0,200,0.
    assertEquals(Color.rgb(70, 70, 70), colour(widget));

    // A second widget on the same variable leaves the first one working.
    configure(host, shadowOf(manager).createWidget(ToggleAppWidgetProvider.class, R.layout.toggle_appwidget), "global_light");
    widget.findViewById(R.id.button).performClick();
    host.settle();
    assertEquals(true, service.getGlobalVariables().get("global_light"));
    assertEquals(Color.rgb(0, 200, 0), colour(shadowOf(manager).getViewFor(id)));
  }

  @Test
  public void theVariableMustBeAGlobalOne() {
    AppHost host = AppHost.launchReady();
    // Id 7 is not created through the widget manager; the test only reaches the name checks. Each
    // error dialog is closed with OK, and Cancel ends the screen with RESULT_CANCELED.
    Activity screen = configure(host, 7, "light");
    assertTrue(host.texts().contains("The name of a global variable must start with global_"));
    host.tap("OK");
    ((TextView) host.top().findViewById(R.id.global_variable_auto_complete_text_view)).setText("global_");
    host.tap("OK");
    assertTrue(host.texts().contains("The name of a global variable needs at least one character after global_"));
    host.tap("OK");
    host.tap("Cancel");
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
  }
}
