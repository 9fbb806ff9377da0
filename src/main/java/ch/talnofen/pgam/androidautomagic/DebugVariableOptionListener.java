/*
 * Handles a choice in the variable options dialog. The index is read against the parallel label
 * and value lists that showItemOptions built. The "show in text editor" row starts
 * TextEditorActivity with the value. The last row asks for confirmation before deleting. Any other
 * row copies its value to the clipboard and shows a toast.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.ClipboardManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.editor.TextEditorActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;

import java.util.ArrayList;

class DebugVariableOptionListener
        implements DialogInterface.OnClickListener {

  final DebugActivity activity;
  final ArrayList textItems;
  final ArrayList items;
  final VariableEntry entry;
  final ExecutionContext context;
  final ArrayAdapter adapter;


  DebugVariableOptionListener(DebugActivity debugActivity, ArrayList labels, ArrayList values,
                  VariableEntry variableEntry, ExecutionContext executionContext,
                  ArrayAdapter arrayAdapter) {
    this.activity = debugActivity;
    this.textItems = labels;
    this.items = values;
    this.entry = variableEntry;
    this.context = executionContext;
    this.adapter = arrayAdapter;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // Both the position and the label are checked, because only non-special values have an editor
    // row; for a recent Long the second-to-last row is the date copy, which must fall through.
    if (which == textItems.size() - 2 && activity.getString(R.string.show_in_text_editor).equals(textItems.get(which))) {
      Intent intent = new Intent(activity, TextEditorActivity.class);
      intent.putExtra("text", (String) items.get(which));
      activity.startActivity(intent);
      return;
    }
    // Delete is always last; the actual removal happens only in DebugDeleteConfirmListener.
    if (which == textItems.size() - 1) {
      new AlertDialog.Builder(activity).setTitle(R.string.delete_variable_dialog_title)
              .setMessage(activity.getString(R.string.delete_variable_dialog_message, entry.getKey()))
              .setPositiveButton(R.string.ok, new DebugDeleteConfirmListener(this))
              .setNegativeButton(R.string.cancel, new DebugDeleteCancelListener(this)).setCancelable(true).show();
      return;
    }
    // Any other index copies its value.
    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    // The full value is copied even when its label was shortened to 50 characters.
    String text = (String) items.get(which);
    clipboard.setText(text);
    Toast.makeText(activity, activity.getString(R.string.copied_to_clipboard, text), Toast.LENGTH_LONG).show();
  }
}
