/*
 * On a dialog button click, opens the market details page for a fixed app id with an ACTION_VIEW
 * intent. Any exception, for example when no app handles the market scheme, is logged at SEVERE
 * through DialogUtils' logger rather than thrown.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.logging.Level;

final class MarketLinkListener implements DialogInterface.OnClickListener
{
	final Context context;

	MarketLinkListener(Context context)
	{
		this.context = context;
	}

	public void onClick(DialogInterface dialog, int which)
	{
		try
		{
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=ch.talnofen.pbtm.androidtimerecorder")));
		}
		catch (Exception e)
		{
			if (DialogUtils.logger.isLoggable(Level.SEVERE))
			{
				DialogUtils.logger.log(Level.SEVERE, "Could not open market url", e);
			}
		}
	}
}
