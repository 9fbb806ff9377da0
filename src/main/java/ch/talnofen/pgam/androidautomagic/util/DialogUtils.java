/*
 * Shows simple alert dialogs and checks the version code of another app, identified by a fixed
 * package name. getInstalledVersion returns that app's code, or null when the app is missing.
 * isInstalledVersionAtLeast and showUpgradeDialog compare the code against a required one, and the
 * dialog offers a market link through MarketLinkListener. validatePath checks an EditText's text
 * as a file path and returns whether it is usable, posting a Runnable to that view to set or clear
 * its error.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogUtils
{
	/**
	 * Package-visible so that MarketLinkListener can log through it.
	 */
	@NonNls
	static final Logger logger = Logger.getLogger(DialogUtils.class.getName());

	private DialogUtils()
	{
	}

	public static void showMessage(@NotNull Context context, @Nls String title, @Nls String message)
	{
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, new ShowMessageOkListener()).show();
	}

	public static void showValidationMessage(@NotNull Context context, @Nls String message)
	{
		new AlertDialog.Builder(context).setTitle(R.string.validation_title).setMessage(message).setPositiveButton(R.string.ok, new ValidationOkListener()).show();
	}

	@Nullable
	public static Integer getInstalledVersion(@NotNull Context context)
	{
		// Stays null when the package is not found or getPackageInfo returns null.
		Integer appliedVersion = null;
		try
		{
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo("ch.talnofen.pbtm.androidtimerecorder", 0);
			if (packageInfo != null)
			{
				appliedVersion = packageInfo.versionCode;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			if (logger.isLoggable(Level.FINE))
			{
				logger.log(Level.FINE, "Package ch.talnofen.pbtm.androidtimerecorder not found.");
			}
		}
		return appliedVersion;
	}

	public static boolean isInstalledVersionAtLeast(@NotNull Context context, int requiredVersion)
	{
		final Integer installedVersion = getInstalledVersion(context);
		// A missing app counts as too old: with required 5, nothing installed gives false, and
		// installed 5 gives true.
		return (installedVersion != null) && (installedVersion >= requiredVersion);
	}

	public static void showUpgradeDialog(@NotNull Context context, int messageResIdNotInstalled, int messageResIdOld, int requiredVersion)
	{
		final Integer installedVersion = getInstalledVersion(context);
		// Nothing is shown when the installed code is at least the required one.
		if ((installedVersion == null) || (installedVersion < requiredVersion))
		{
			// Uses the message for an outdated version when some code was found, and the message
			// for a missing app when it was null.
			new AlertDialog.Builder(context).setTitle(R.string.validation_title).setMessage((installedVersion != null) ? messageResIdOld : messageResIdNotInstalled).setPositiveButton(R.string.visit_market_button, new MarketLinkListener(context)).setNegativeButton(R.string.cancel, new UpgradeCancelListener()).setCancelable(true).create().show();
		}
	}

	public static boolean validatePath(@NotNull EditText filename)
	{
		boolean valid = true;

		final String file = filename.getText().toString();
		// When hasPlaceholders reports true, the file system is not checked: the error is cleared
		// and true is returned.
		if (PlaceholderFormatter.hasPlaceholders(file))
		{
			// Error changes are posted, so they run later on the view's queue, while the return
			// value is known at once.
			filename.post(new ClearErrorRunnable(filename));
		}
		else
		{
			final File f = new File(file);
			if (f.isDirectory())
			{
				valid = false;
				filename.post(new DirectoryErrorRunnable(filename));
			}
			else if (f.exists() && !f.canWrite())
			{
				valid = false;
				filename.post(new NotWritableErrorRunnable(filename));
			}
			else
			{
				filename.post(new ValidPathRunnable(filename));
			}
		}

		return valid;
	}
}
