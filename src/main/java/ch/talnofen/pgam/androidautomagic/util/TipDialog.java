/*
 * Shows a tip dialog for a preference key until the user closes it with "don't show again" ticked.
 * showTipDialog reads the key's boolean. When it is set, no dialog appears and the listener gets
 * onTipClosed(false) at once. Otherwise it inflates the tip_dialog layout, fills in the message
 * and attaches TipClickListener and TipCancelListener. Both share the same checkbox, key and
 * listener, so either way of closing saves the checkbox state.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.talnofen.pgam.androidautomagic.R;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TipDialog
{
	public static void showTipDialog(@NotNull Context context, int titleResId, int messageResId, @NotNull final String doNotShowAgainPreferenceName, @Nullable TipListener tipListener)
	{
		// A key that was never saved reads as false, so a new key shows the tip.
		boolean doNotShowAgain = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(doNotShowAgainPreferenceName, false);
		if (doNotShowAgain)
		{
			if (tipListener != null)
			{
				tipListener.onTipClosed(false);
			}
		}
		else
		{
			AlertDialog.Builder aboutDialogBuilder = new AlertDialog.Builder(context);
			aboutDialogBuilder.setTitle(titleResId);

			LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent because the AlertDialog supplies the container through
			// setView.
			View layout = layoutInflater.inflate(R.layout.tip_dialog, null);

			final TextView tipText = (TextView) layout.findViewById(R.id.tip_message_text_view);
			tipText.setText(messageResId);

			final CheckBox dontShowAgainCheckbox = (CheckBox) layout.findViewById(R.id.dont_show_again_check_box);

			aboutDialogBuilder.setView(layout);

			DialogInterface.OnClickListener onClickListener = new TipClickListener(context, doNotShowAgainPreferenceName, dontShowAgainCheckbox, tipListener);
			aboutDialogBuilder.setPositiveButton(R.string.close, onClickListener).setOnCancelListener(new TipCancelListener(context, doNotShowAgainPreferenceName, dontShowAgainCheckbox, tipListener));

			AlertDialog tipDialog = aboutDialogBuilder.create();
			tipDialog.show();
		}
	}
}
