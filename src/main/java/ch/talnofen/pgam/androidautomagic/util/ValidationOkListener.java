/*
 * OK button handler for showValidationMessage; it takes no action beyond the dialog's own
 * dismissal.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.DialogInterface;

final class ValidationOkListener
		implements DialogInterface.OnClickListener
{
	public void onClick(DialogInterface dialog, int which)
	{
		// do nothing by default
	}
}
