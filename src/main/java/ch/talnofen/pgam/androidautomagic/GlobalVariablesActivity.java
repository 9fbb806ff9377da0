/*
 * Shows the service's global variables as a sorted list and lets the user copy, view, delete,
 * change or add them. onCreate and onResume fetch the ActionManagerService from its holder and
 * close the activity when none is available. onResume rebuilds the list from a copy of the
 * variable map and registers the activity as a listener, and onPause and onDestroy unregister it.
 * Tapping a row opens an options dialog whose entries depend on the value's type. Edits write back
 * to the GlobalVariables store, save it, and rebuild the list, while change events update the
 * matching rows on the UI thread.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.editor.TextEditorActivity;
import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.GlobalVariables;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"VariableNotUsedInsideIf"})
public class GlobalVariablesActivity extends Activity implements PropertyChangeListener {

  @NonNls
  static final Logger log = Logger.getLogger(GlobalVariablesActivity.class.getName());

  @NotNull
  private ListView listView;

  @NotNull
  ActionManagerService actionManagerService;

  // Holds VariableEntry rows. It is shared by the row renderer, the click handlers, refreshList
  // and propertyChange, so every change to it goes through the UI thread.
  ArrayAdapter adapter;

  // Renders timestamps down to milliseconds, both in row subtitles and in the copy-to-clipboard
  // entries, so both show the same text.
  final static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // If the holder has no service yet, the activity closes before any view is built, so the code
    // after this point can rely on actionManagerService being set.
    ActionManagerService service = ActionManagerServiceHolder.instance.getService();
    if (service == null) {
      finish();
      return;
    }
    this.actionManagerService = service;

    setContentView(R.layout.global_variables_activity);

    listView = (ListView) findViewById(R.id.list);
    listView.setEmptyView(findViewById(R.id.empty_list_view));

    // getView below replaces the standard binding, so the key text view id given here is not what
    // fills the rows.
    adapter = new ArrayAdapter(this, R.layout.global_variable_list_row, R.id.key_text_view, new ArrayList()) {

      @Override
      public @Nullable View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused. A new row is inflated without a parent and is not attached to
        // the list by the inflater.
        if (convertView == null) {
          convertView = getLayoutInflater().inflate(R.layout.global_variable_list_row, null);
        }

        VariableEntry variableEntry = (VariableEntry) getItem(position);
        TextView keyTextView = (TextView) convertView.findViewById(R.id.key_text_view);
        TextView valueTextView = (TextView) convertView.findViewById(R.id.value_text_view);
        TextView dateTextView = (TextView) convertView.findViewById(R.id.value2_text_view);
        keyTextView.setText(variableEntry.getKey());
        Object value = variableEntry.getValue();
        // Every branch sets the date view's visibility, because a recycled row may still show the
        // date of a timestamp variable it displayed before.
        if (value instanceof DisplayableValue) {
          DisplayableValue displayableValue = (DisplayableValue) value;
          valueTextView.setText(displayableValue.getDisplayText());
          dateTextView.setText("");
          dateTextView.setVisibility(View.GONE);
        }
        else if (value instanceof Long) {
          valueTextView.setText(String.valueOf(value));

          // The second line is shown only when DebugActivity.isRecentTimestamp accepts the number
          // as a recent time. Other numbers keep just their decimal text.
          if (DebugActivity.isRecentTimestamp(value)) {
            dateTextView.setText(dateFormat.format(new Date((Long) value)));
            dateTextView.setVisibility(View.VISIBLE);
          }
          else {
            dateTextView.setVisibility(View.GONE);
          }
        }
        else if (value instanceof Location) {
          valueTextView.setText(PlaceholderFormatter.formatDecimal((Location) value));
          dateTextView.setText("");
          dateTextView.setVisibility(View.GONE);
        }
        else {
          valueTextView.setText(String.valueOf(value));
          dateTextView.setText("");
          dateTextView.setVisibility(View.GONE);
        }

        return convertView;
      }
    };

    listView.setAdapter(adapter);

    // A tap and a long press open the same options dialog.
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        showValueOptions(adapter, (VariableEntry) adapter.getItem(position));
      }
    });

    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        showValueOptions(adapter, (VariableEntry) adapter.getItem(position));
        // Returning true consumes the long press, so it is not also handled as a plain click.
        return true;
      }
    });
  }

  // Builds two parallel lists: actions holds the dialog labels, and values holds, at the same
  // index, the text a copy entry puts on the clipboard. For a recent Long timestamp the entries
  // are copy key, copy number, copy date, delete and change, size 5. Index 3 is size-2 (delete)
  // and 4 is size-1 (change). Index 2 is size-3, but its label is not the editor label, so it
  // copies the date.
  private void showValueOptions(final ArrayAdapter adapter, final VariableEntry variableEntry) {
    AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariablesActivity.this);
    builder.setTitle(R.string.select_action_title);

    final ArrayList<String> values = new ArrayList<String>();
    final ArrayList<String> actions = new ArrayList<String>();

    actions.add(getString(R.string.copy_to_clipboard, variableEntry.getKey()));
    values.add(variableEntry.getKey());

    Object value = variableEntry.getValue();
    if (value instanceof DisplayableValue) {
      DisplayableValue displayableValue = (DisplayableValue) value;

      actions.add(getString(R.string.copy_to_clipboard, displayableValue.getDisplayText()));
      values.add(displayableValue.getDisplayText());
    }
    else if (value instanceof Long) {
      actions.add(getString(R.string.copy_to_clipboard, String.valueOf(value)));
      values.add(String.valueOf(value));

      if (DebugActivity.isRecentTimestamp(value)) {
        actions.add(getString(R.string.copy_to_clipboard, dateFormat.format(new Date((Long) value))));
        values.add(dateFormat.format(new Date((Long) value)));
      }
    }
    else if (value instanceof Location) {
      actions.add(getString(R.string.copy_to_clipboard, PlaceholderFormatter.formatDecimal((Location) value)));
      values.add(PlaceholderFormatter.formatDecimal((Location) value));
    }
    else {
      final String formattedVariableText = String.valueOf(value);

      final int length = formattedVariableText.length();
      // Only the label is cut to 50 characters plus an ellipsis. values keeps the full text, so
      // the clipboard and the editor get the whole value.
      if (length > 50) {
        actions.add(getString(R.string.copy_to_clipboard, formattedVariableText.substring(0, 50) + "..."));
      }
      else {
        actions.add(getString(R.string.copy_to_clipboard, formattedVariableText));
      }
      values.add(String.valueOf(value));

      actions.add(getString(R.string.show_in_text_editor));
      values.add(String.valueOf(value));
    }

    // Delete and change get empty placeholders in values, so the two lists stay the same length
    // and indices still match.
    actions.add(getString(R.string.delete_variable, String.valueOf(value)));
    values.add("");

    actions.add(getString(R.string.change_value, String.valueOf(value)));
    values.add("");

    builder.setItems(actions.toArray(new String[actions.size()]), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The trailing three entries are text editor (only for the plain-value branch), delete
        // and change, so the dialog index is matched from the end; the label check keeps a copy
        // entry at size-3, for values that take no text-editor entry, from opening the editor.
        if (which == actions.size() - 3 && getString(R.string.show_in_text_editor).equals(actions.get(which))) { // edit in text editor

          // The text editor receives the full plain value through the "text" extra.
          Intent intent = new Intent(GlobalVariablesActivity.this, TextEditorActivity.class);
          intent.putExtra("text", values.get(which));
          startActivity(intent);

        }
        else if (which == actions.size() - 2) { // delete

          // Deletion asks for confirmation first. Cancelling only closes the confirmation.
          final AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariablesActivity.this)
            .setTitle(R.string.delete_variable_dialog_title)
            .setMessage(getString(R.string.delete_variable_dialog_message, variableEntry.getKey()))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Removes from the shared store first and saves it, then from the adapter, so the
                // list matches without a full refresh.
                actionManagerService.getGlobalVariables().remove(variableEntry.getKey());
                actionManagerService.saveVariables();
                adapter.remove(variableEntry);
                adapter.notifyDataSetChanged();
              }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            })
            .setCancelable(true);
          builder.show();

        }
        else if (which == actions.size() - 1) { // edit

          // The change dialog starts from the row's current value, and its OK handler writes under
          // the same key.
          showVariableDialog(variableEntry.getKey(), variableEntry.getValue());

        }
        else { // copy to clipboard
          // Every copy entry lands here; values holds the key, value or date of the chosen entry.
          ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
          // The text to copy is whichever key, value or date string was paired with the chosen
          // label.
          final String s = values.get(which);

          clipboardManager.setText(s);

          Toast.makeText(GlobalVariablesActivity.this, getString(R.string.copied_to_clipboard, s), Toast.LENGTH_LONG).show();
        }
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // The service is fetched again on each resume rather than reused from onCreate. With none
    // available, the activity finishes before touching the list.
    ActionManagerService service = ActionManagerServiceHolder.instance.getService();
    if (service == null) {
      finish();
      return;
    }
    this.actionManagerService = service;

    // The list is rebuilt from the current store before the activity subscribes to later changes.
    refreshList();

    service.getGlobalVariables().addListener(this);
  }

  @Override
  protected void onPause() {
    super.onPause();

    // Unregistering on pause stops change events from reaching a list that is not in the
    // foreground.
    ActionManagerService service = ActionManagerServiceHolder.instance.getService();
    if (service != null) {
      service.getGlobalVariables().removeListener(this);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The same removal runs on destroy. It is skipped when the holder no longer has a service.
    ActionManagerService service = ActionManagerServiceHolder.instance.getService();
    if (service != null) {
      service.getGlobalVariables().removeListener(this);
    }
  }

  // Clears the adapter and refills it from a snapshot of the variable map, sorted with
  // VariableEntry's natural ordering. It needs actionManagerService to be set, which onCreate and
  // onResume ensure before they show or refresh the list.
  final void refreshList() {
    adapter.clear();

    final GlobalVariables globalVariablesObject = actionManagerService.getGlobalVariables();

    final ArrayList<VariableEntry> sortedVariables = new ArrayList<VariableEntry>();
    for (Map.Entry<String, Object> entry : globalVariablesObject.copyMap().entrySet()) {
      sortedVariables.add(new VariableEntry(entry.getKey(), entry.getValue()));
    }
    Collections.sort(sortedVariables);

    for (VariableEntry variableEntry : sortedVariables) {
      adapter.add(variableEntry);
    }
  }

  @SuppressWarnings({"RefusedBequest"})
  @Override
  public boolean onCreateOptionsMenu(@NotNull Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Item id 1 is the one onOptionsItemSelected matches to open the add-variable dialog.
    menu.add(0, 1, 0, R.string.menu_add_global_variable).setIcon(R.drawable.ic_menu_add);

    return true;
  }

  @SuppressWarnings({"RefusedBequest"})
  @Override
  public boolean onOptionsItemSelected(@NotNull MenuItem item) {
    switch (item.getItemId()) {
      case 1:
        // The name field starts with the required prefix already typed.
        showAddVariableDialog("global_");
        return true;
    }
    return false;
  }

  // Asks for a new variable name, with text prefilled and the cursor placed after it. A name must
  // start with "global_" and be longer than those 7 characters. For example, "global_x" (length 8)
  // passes, "global_" (7) fails as too short, and "myvar" fails the prefix check. On failure, the
  // dialog reopens with the rejected name so it can be corrected. A valid name goes on to the
  // value dialog.
  final void showAddVariableDialog(String text) {
    final EditText editText = new EditText(GlobalVariablesActivity.this);
    editText.setText(text);
    editText.setSelection(text.length());

    AlertDialog.Builder builder = new AlertDialog.Builder(GlobalVariablesActivity.this)
      .setTitle(R.string.add_global_variable_dialog_title)
      .setView(editText)
      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          final String newVariableName = editText.getText().toString();

          if (!newVariableName.startsWith("global_")) {
            new AlertDialog.Builder(GlobalVariablesActivity.this)
              .setTitle(R.string.validation_title)
              .setMessage(R.string.global_variable_must_start_with_global_message)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showAddVariableDialog(newVariableName);
                }
              })
              .show();
          }
          else if (newVariableName.length() <= 7) { // nothing after the "global_" prefix
            new AlertDialog.Builder(GlobalVariablesActivity.this)
              .setTitle(R.string.validation_title)
              .setMessage(R.string.global_variable_is_too_short_message)
              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  showAddVariableDialog(newVariableName);
                }
              })
              .show();
          }
          else {
            // A new variable starts with no value in the value dialog.
            showVariableDialog(newVariableName, null);
          }
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
      })
      .setCancelable(true);
    builder.show();
  }

  // Shared by add and change: OK stores the dialog's value under key, whether or not the key
  // exists yet, then saves and rebuilds the list. Cancel only closes the dialog.
  private void showVariableDialog(final @NotNull String key, @Nullable Object value) {
    final ChangeVariableValueDialog changeStringVariableValueDialog = new ChangeVariableValueDialog(this, key);
    changeStringVariableValueDialog.setValue(value);

    changeStringVariableValueDialog.getOkButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The value is read before the dialog is dismissed.
        Object value = changeStringVariableValueDialog.getValue();
        changeStringVariableValueDialog.dismiss();
        actionManagerService.getGlobalVariables().set(key, value);
        actionManagerService.saveVariables();
        // A full rebuild is needed here, because an added key has no row yet for propertyChange to
        // update.
        refreshList();
      }
    });

    changeStringVariableValueDialog.getCancelButton().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        changeStringVariableValueDialog.dismiss();
      }
    });

    changeStringVariableValueDialog.show();
  }

  // The update is posted to the list view, so the adapter is read and notified on the UI thread
  // whatever thread fired the event. Only rows whose key equals the event's property name take the
  // new value. A key that has no row is ignored until the next refreshList.
  @Override
  public void propertyChange(final PropertyChangeEvent event) {
    listView.post(new Runnable() {
      @Override
      public void run() {
        final String propertyName = event.getPropertyName();
        for (int i = 0; i < adapter.getCount(); i++) {
          VariableEntry item = (VariableEntry) adapter.getItem(i);
          if (item.getKey().equals(propertyName)) {
            item.setValue(event.getNewValue());
          }
        }
        adapter.notifyDataSetChanged();
      }
    });
  }
}
