package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

final class UpgradeCancelListener
		implements DialogInterface.OnClickListener
{
	/**
	 * The dialog closes itself; no other step is needed.
	 */
	public void onClick(DialogInterface dialog, int which)
	{
		// do nothing, user canceled the upgrade
	}
}
