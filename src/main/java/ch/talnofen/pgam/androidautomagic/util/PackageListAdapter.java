/*
 * Renders each package row as a checkable line with a bold label over the package name and the app
 * icon on the left. The checked flags live in a boolean array shared with ConfirmListener and
 * indexed like the entry list. Each bound row gets a RowClickListener that flips its flag, so the
 * array holds the selection, not the view.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import ch.talnofen.pgam.androidautomagic.R;

import java.util.ArrayList;
import java.util.List;

class PackageListAdapter extends ArrayAdapter
{
    final PackageLoadTask task;
    final boolean[] checked;
    final ArrayList entries;
    final float density;

    PackageListAdapter(PackageLoadTask task, Context context, int resource, int textViewResourceId, List objects, boolean[] checked, ArrayList packageInfos, float dpiRatio)
    {
        super(context, resource, textViewResourceId, objects);
        this.task = task;
        this.checked = checked;
        this.entries = packageInfos;
        this.density = dpiRatio;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row is reused as it is. Everything tied to the position, including a new
        // click listener with the current index, is set again below, so the reused view drops the
        // old row's state.
        CheckedTextView view =
                (CheckedTextView)
                        (convertView != null
                                ? convertView
                                : task.listener.activity.getLayoutInflater().inflate(R.layout.app_multi_selection_list_row, null));

        view.setOnClickListener(new RowClickListener(this, position, view));
        view.setChecked(checked[position]);

        PackageEntry app = (PackageEntry) entries.get(position);
        SpannableString text = new SpannableString(app.label + "\n" + app.packageName);
        // The bold span covers only the label. An unlabelled entry gets a zero-length span and
        // shows a blank first line above the package name.
        text.setSpan
        (
                new StyleSpan(Typeface.BOLD),
                0,
                app.label.length(),
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
        );
        view.setText(text);
        // The icon is cleared for entries without one, so a recycled view does not keep the
        // previous row's icon. setCompoundDrawables relies on the bounds set when the icon was
        // loaded.
        if (app.icon != null)
        {
            view.setCompoundDrawables(app.icon, null, null, null);
        }
        else
        {
            view.setCompoundDrawables(null, null, null, null);
        }
        // 5 dp converted to pixels and rounded: density 1.5 gives 7.5 + 0.5, which is cast to 8.
        view.setCompoundDrawablePadding((int) (5 * density + 0.5f));
        return view;
    }

}
