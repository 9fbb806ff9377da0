/*
 * When run, clears the EditText's error; validatePath posts it once a path passes its checks.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.EditText;

final class ValidPathRunnable implements Runnable
{
	final EditText editText;

	ValidPathRunnable(EditText editText)
	{
		this.editText = editText;
	}

	public void run()
	{
		editText.setError(null);
	}
}
