/*
 * Copies the tapped variable name into the system clipboard and confirms with a long toast.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import ch.talnofen.pgam.androidautomagic.R;

final class CopyItemListener implements DialogInterface.OnClickListener
{
    final Context context;
    final ArrayAdapter adapter;

    CopyItemListener(Context context, ArrayAdapter aa)
    {
        this.context = context;
        adapter = aa;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The click index is the list position, so the copied text is the item the adapter holds
        // at that row. What it holds depends on the availability toggle.
        clipboard.setText((CharSequence) adapter.getItem(i));
        Toast.makeText
        (
                context,
                R.string.pick_variable_done_message,
                Toast.LENGTH_LONG
        )
                .show();
    }
}
