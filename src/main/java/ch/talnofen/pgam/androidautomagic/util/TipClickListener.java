/*
 * Handles the tip dialog's close button just as TipCancelListener handles a cancel: it saves
 * whether "don't show again" is ticked under the given key, then calls onTipClosed(true).
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

final class TipClickListener
		implements DialogInterface.OnClickListener
{
	final Context context;
	final String doNotShowAgainPreferenceName;
	final CheckBox dontShowAgainCheckbox;
	final TipListener tipListener;

	TipClickListener(Context context, String doNotShowAgainPreferenceName, CheckBox dontShowAgainCheckbox, TipListener tipListener)
	{
		this.context = context;
		this.doNotShowAgainPreferenceName = doNotShowAgainPreferenceName;
		this.dontShowAgainCheckbox = dontShowAgainCheckbox;
		this.tipListener = tipListener;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		// Storing the unticked state as false means a tip reappears next time unless the box was
		// ticked on closing.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(doNotShowAgainPreferenceName, dontShowAgainCheckbox.isChecked()).commit();
		if (tipListener != null)
		{
			tipListener.onTipClosed(true);
		}
	}
}
