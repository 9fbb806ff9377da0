/*
 * Opens the variable suggestion list when the auto-complete field is clicked, so the names can be
 * picked without typing first.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;
import android.widget.AutoCompleteTextView;

class WidgetVariableDropDownListener implements android.view.View.OnClickListener {

  final ToggleAppWidgetConfigureActivity activity;
  final AutoCompleteTextView view;

  WidgetVariableDropDownListener(ToggleAppWidgetConfigureActivity activity, AutoCompleteTextView view) {
    this.activity = activity;
    this.view = view;
  }

  @Override
  public void onClick(View view1) {
    view.showDropDown();
  }
}
