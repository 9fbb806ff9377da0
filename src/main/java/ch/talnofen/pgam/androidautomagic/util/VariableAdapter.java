/*
 * List adapter for variable names. ArrayAdapter builds each row, then text1 is set explicitly to
 * the item string.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class VariableAdapter extends ArrayAdapter
{
    VariableAdapter(Context context, int resource, int textViewResourceId, List objects)
    {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // super.getView inflates or reuses the row. Each item must be a String, or the cast below
        // throws ClassCastException.
        View view = super.getView(position, convertView, parent);

        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        String item = (String) getItem(position);
        text1.setText(item);

        return view;
    }
}
