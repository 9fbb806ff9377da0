/*
 * When run, sets the string resource file_must_not_be_directory as an EditText's error;
 * validatePath posts it for a path that is a directory.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;

final class DirectoryErrorRunnable implements Runnable
{
	final EditText editText;

	DirectoryErrorRunnable(EditText editText)
	{
		this.editText = editText;
	}

	public void run()
	{
		editText.setError(editText.getResources().getString(R.string.file_must_not_be_directory));
	}
}
