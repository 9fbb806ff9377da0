/*
 * Shows each VariableEntry as a row with its key, its value and an optional second line. Values
 * are drawn in the same order of type checks that showItemOptions uses: displayable text, Long
 * (with a formatted date when it looks like a recent timestamp), Location as decimal coordinates,
 * otherwise String.valueOf. The owning DebugActivity supplies the layout inflater and the shared
 * date format.
 */
package ch.talnofen.pgam.androidautomagic;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

class DebugVariableAdapter extends ArrayAdapter {

  final DebugActivity activity;


  DebugVariableAdapter(DebugActivity debugActivity, Context context, int resource, int textViewResourceId,
                  List objects) {
    super(context, resource, textViewResourceId, objects);
    this.activity = debugActivity;
  }

  @Override
  public
  @Nullable
  View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      // Reuses a recycled row when one is offered; otherwise it inflates a new one without a
      // parent.
      view = activity.getLayoutInflater().inflate(R.layout.debug_variable_list_row, null);
    }
    VariableEntry item = (VariableEntry) getItem(position);
    TextView keyTextView = (TextView) view.findViewById(R.id.key_text_view);
    TextView valueTextView = (TextView) view.findViewById(R.id.value_text_view);
    TextView value2TextView = (TextView) view.findViewById(R.id.value2_text_view);
    keyTextView.setText(item.getKey());
    Object value = item.getValue();
    if ((value instanceof DisplayableValue)) {
      valueTextView.setText(((DisplayableValue) value).getDisplayText());
      // The second line is cleared and hidden because a recycled row may still show a date from an
      // earlier Long.
      value2TextView.setText("");
      value2TextView.setVisibility(View.GONE);
    } else if ((value instanceof Long)) {
      valueTextView.setText(String.valueOf(value));
      if (DebugActivity.isRecentTimestamp(value)) {
        value2TextView.setText(activity.dateFormat.format(new Date(((Long) value).longValue())));
        value2TextView.setVisibility(View.VISIBLE);
      } else {
        // The stale text stays in the view but is hidden, so it never shows.
        value2TextView.setVisibility(View.GONE);
      }
    } else if ((value instanceof Location)) {
      valueTextView.setText(PlaceholderFormatter.formatDecimal((Location) value));
      value2TextView.setText("");
      value2TextView.setVisibility(View.GONE);
    } else {
      valueTextView.setText(String.valueOf(value));
      value2TextView.setText("");
      value2TextView.setVisibility(View.GONE);
    }
    return view;
  }
}
