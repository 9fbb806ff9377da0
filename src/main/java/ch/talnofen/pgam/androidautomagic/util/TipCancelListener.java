/*
 * When the tip dialog is cancelled, for example with Back, saves the checkbox state under the
 * given preference key. It then calls onTipClosed(true) on the listener, if there is one.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

final class TipCancelListener
		implements DialogInterface.OnCancelListener
{
	final Context context;
	final String doNotShowAgainPreferenceName;
	final CheckBox dontShowAgainCheckbox;
	final TipListener tipListener;

	TipCancelListener(Context context, String doNotShowAgainPreferenceName, CheckBox dontShowAgainCheckbox, TipListener tipListener)
	{
		this.context = context;
		this.doNotShowAgainPreferenceName = doNotShowAgainPreferenceName;
		this.dontShowAgainCheckbox = dontShowAgainCheckbox;
		this.tipListener = tipListener;
	}

	public void onCancel(DialogInterface dialog)
	{
		// commit writes to storage before returning; an unticked box stores false, so the tip
		// shows again next time.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(doNotShowAgainPreferenceName, dontShowAgainCheckbox.isChecked()).commit();
		if (tipListener != null)
		{
			tipListener.onTipClosed(true);
		}
	}
}
