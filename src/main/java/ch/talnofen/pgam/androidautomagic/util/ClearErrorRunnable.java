/*
 * When run, clears the error shown on an EditText; validatePath posts it to that view.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.EditText;

final class ClearErrorRunnable implements Runnable
{
	final EditText editText;

	ClearErrorRunnable(EditText editText)
	{
		this.editText = editText;
	}

	public void run()
	{
		editText.setError(null);
	}
}
