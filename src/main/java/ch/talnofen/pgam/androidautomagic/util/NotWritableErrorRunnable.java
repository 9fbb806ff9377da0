/*
 * When run, sets the string resource file_can_not_be_written as an EditText's error; validatePath
 * posts it for an existing file that cannot be written.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;

final class NotWritableErrorRunnable implements Runnable
{
	final EditText editText;

	NotWritableErrorRunnable(EditText editText)
	{
		this.editText = editText;
	}

	public void run()
	{
		editText.setError(editText.getResources().getString(R.string.file_can_not_be_written));
	}
}
