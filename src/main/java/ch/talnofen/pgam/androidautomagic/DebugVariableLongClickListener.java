/*
 * Opens the same options dialog as a tap, but on a long press of a variable row.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

class DebugVariableLongClickListener
        implements AdapterView.OnItemLongClickListener {

  final DebugActivity activity;
  final ArrayAdapter adapter;
  final PendingCondition pending;
  final ArrayList items;


  DebugVariableLongClickListener(DebugActivity debugActivity, ArrayAdapter arrayAdapter, PendingCondition pendingCondition,
                  ArrayList entries) {
    this.activity = debugActivity;
    this.adapter = arrayAdapter;
    this.pending = pendingCondition;
    this.items = entries;
  }

  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
    activity.showItemOptions(adapter, pending.context, (VariableEntry) items.get(position));
    // Returning true consumes the long press so that no ordinary click follows it.
    return true;
  }
}
