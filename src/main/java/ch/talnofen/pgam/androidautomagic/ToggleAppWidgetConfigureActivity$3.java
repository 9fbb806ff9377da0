package ch.talnofen.pgam.androidautomagic;

import android.view.View;

/**
 * Cancel leaves with result 0, RESULT_CANCELED, and the widget is discarded.
 */
class ToggleAppWidgetConfigureActivity$3 implements android.view.View.OnClickListener {

  final ToggleAppWidgetConfigureActivity activity;

  ToggleAppWidgetConfigureActivity$3(ToggleAppWidgetConfigureActivity widgetconfigureactivity) {
    activity = widgetconfigureactivity;
  }

  @Override
  public void onClick(View view) {
    activity.setResult(0);
    activity.finish();
  }
}
