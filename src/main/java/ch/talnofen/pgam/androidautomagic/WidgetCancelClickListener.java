/*
 * Handles the cancel button of the widget setup: it sets RESULT_CANCELED and finishes, so the host
 * does not add the widget.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;

class WidgetCancelClickListener implements android.view.View.OnClickListener {

  final ToggleAppWidgetConfigureActivity activity;

  WidgetCancelClickListener(ToggleAppWidgetConfigureActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    activity.setResult(ToggleAppWidgetConfigureActivity.RESULT_CANCELED);
    activity.finish();
  }
}
