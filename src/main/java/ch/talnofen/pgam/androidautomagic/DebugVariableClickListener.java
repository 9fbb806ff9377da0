/*
 * Opens the options dialog for a tapped variable row, using the pending condition's execution
 * context.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class DebugVariableClickListener
        implements AdapterView.OnItemClickListener {

  final DebugActivity activity;
  final ArrayAdapter adapter;
  final PendingCondition pending;
  final ArrayList items;


  DebugVariableClickListener(DebugActivity debugActivity, ArrayAdapter arrayAdapter, PendingCondition pendingCondition,
                  ArrayList entries) {
    this.activity = debugActivity;
    this.adapter = arrayAdapter;
    this.pending = pendingCondition;
    this.items = entries;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // The position indexes the list the adapter holds, so it still matches the row after a
    // deletion has shortened that list.
    activity.showItemOptions(adapter, pending.context, (VariableEntry) items.get(position));
  }
}
