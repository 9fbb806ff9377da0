/*
 * Shows a queue of pending condition checks one at a time, each as a dialog that lists the flow's
 * global and local variables and asks whether the condition is met. showDebugDialog takes the
 * first queued PendingCondition; the Yes and No listeners report the answer and call
 * showDebugDialog again, so the activity moves through the queue and finishes once it is empty.
 * Tapping or long-pressing a variable opens showItemOptions, which builds two parallel lists of
 * labels and values that DebugVariableOptionListener reads by index to copy, edit or delete.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.execution.Variables;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Activity that displays an alert dialog asking the user if a condition met or not.
 */
public class DebugActivity extends Activity {

    /**
     * Static queue read front-first by showDebugDialog; because it is static it outlives each
     * activity instance, and any instance can drain it.
     */
    @NotNull
    private static LinkedList pendingConditions = new LinkedList<>();
    /**
     * Set in showDebugDialog and read by showItemOptions and DebugVariableAdapter, so
     * showDebugDialog must run before either of them formats a date.
     */
    SimpleDateFormat dateFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog opens as soon as the activity is created; the activity has no layout of its
        // own.
        showDebugDialog();
    }

    final void showDebugDialog() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Also ends the activity after the last answer, because the Yes and No listeners call back
        // into this method.
        if (pendingConditions.isEmpty()) {
            finish();
        } else {
            final PendingCondition pending = (PendingCondition) pendingConditions.removeFirst();
            final Variables variables = pending.context.getVariables();
            // Globals come from a copy of their map, locals from the live map; a name in both
            // produces two separate entries, and all entries are then put in VariableEntry's
            // natural order.
            final ArrayList temp = new ArrayList();
            for (Map.Entry entry : variables.getGlobals().copyMap().entrySet()) {
                temp.add(new VariableEntry((String) entry.getKey(), entry.getValue()));
            }
            for (Map.Entry entry2 : (Set<Map.Entry>) variables.getLocals().entrySet()) {
                temp.add(new VariableEntry((String) entry2.getKey(), entry2.getValue()));
            }
            Collections.sort(temp);
            // The same temp list backs the adapter and is passed to both item listeners, so a list
            // position refers to the same entry everywhere, and adapter.remove also removes it
            // from temp.
            final ArrayAdapter adapter = new DebugVariableAdapter(this, this, R.layout.debug_variable_list_row, R.id.key_text_view, temp);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.condition_debug_title)
                    .setAdapter(adapter, new DebugRowClickListener(this))
                    .setPositiveButton(R.string.yes, new DebugYesListener(this, pending))
                    .setNegativeButton(R.string.no, new DebugNoListener(this, pending))
                    .setCancelable(true)
                    .setOnCancelListener(new DebugCancelListener(this, pending));
            AlertDialog alertDialog = builder.create();
            // Replaces the item listener that setAdapter installed, so a row tap opens the
            // variable options instead of reaching DebugRowClickListener.
            alertDialog.getListView().setOnItemClickListener(new DebugVariableClickListener(this, adapter, pending, temp));
            alertDialog.getListView().setOnItemLongClickListener(new DebugVariableLongClickListener(this, adapter, pending, temp));
            alertDialog.show();
        }
    }

    /**
     * textItems holds the labels shown and items the matching payloads, index for index: copy key,
     * one or two copy-value rows, then for other types "show in text editor", and always delete
     * last. Example: a recent Long gives four rows, and delete is at index 3.
     */
    final void showItemOptions(final ArrayAdapter adapter, final ExecutionContext context, final VariableEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_action_title);
        final ArrayList items = new ArrayList();
        final ArrayList textItems = new ArrayList();
        textItems.add(getString(R.string.copy_to_clipboard, entry.getKey()));
        items.add(entry.getKey());
        Object value = entry.getValue();
        if (value instanceof DisplayableValue) {
            textItems.add(getString(R.string.copy_to_clipboard, ((DisplayableValue) value).getDisplayText()));
            items.add(((DisplayableValue) value).getDisplayText());
        } else if (value instanceof Long) {
            textItems.add(getString(R.string.copy_to_clipboard, String.valueOf(value)));
            items.add(String.valueOf(value));
            if (isRecentTimestamp(value)) {
                textItems.add(getString(R.string.copy_to_clipboard, this.dateFormat.format(new Date((Long) value))));
                items.add(this.dateFormat.format(new Date((Long) value)));
            }
        } else if (value instanceof Location) {
            textItems.add(getString(R.string.copy_to_clipboard, PlaceholderFormatter.formatDecimal((Location) value)));
            items.add(PlaceholderFormatter.formatDecimal((Location) value));
        } else {
            String copy = String.valueOf(value);
            // Only the label is shortened: a 60-character value shows its first 50 characters plus
            // "...", while items keeps the full text for copying.
            if (copy.length() > 50) {
                copy = copy.substring(0, 50) + "...";
            }
            textItems.add(getString(R.string.copy_to_clipboard, copy));
            items.add(String.valueOf(value));
            // Must stay second to last, because DebugVariableOptionListener looks for it at that position.
            textItems.add(getString(R.string.show_in_text_editor));
            items.add(String.valueOf(value));
        }
        textItems.add(getString(R.string.delete_variable, String.valueOf(value)));
        // An empty placeholder that keeps items the same length as textItems, so delete stays at
        // the last index.
        items.add("");
        builder.setItems((String[]) textItems.toArray(new String[textItems.size()]),
                new DebugVariableOptionListener(this, textItems, items, entry, context, adapter));
        builder.create().show();
    }

    // longs later than about twenty years ago are treated as timestamps
    public static boolean isRecentTimestamp(Object value) {
        // The window is 3600 × 1000 × 24 × 365 × 20 = 630,720,000,000 ms, computed as long values
        // and ignoring leap days; any later value, including a future one, counts as a timestamp.
        return (value instanceof Long) && (Long) value > System.currentTimeMillis() - (3600L * 1000L * 24L * 365L * 20L);
    }

}
