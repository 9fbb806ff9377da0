/*
 * Keeps the activity's default name in step with the title field, reformatting it through
 * NamedVariable.formatDefaultName after every edit.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.text.Editable;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class TitleTextWatcher extends SimpleTextWatcher {
  final NamedVariable outer;
  final TriggerActivity activity;
  final EditText titleEdit;

  TitleTextWatcher(NamedVariable outer, TriggerActivity activity, EditText titleEdit) {
    this.outer = outer;
    this.activity = activity;
    this.titleEdit = titleEdit;
  }

  @Override
  public void afterTextChanged(final Editable s) {
    // Reads the field itself rather than the Editable argument; both hold the edited text.
    activity.setDefaultName(outer.formatDefaultName(activity, titleEdit.getText().toString()));
  }
}
