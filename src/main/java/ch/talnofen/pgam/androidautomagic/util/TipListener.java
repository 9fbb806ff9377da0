/*
 * Called when a tip ends: true if its dialog was shown, false if skipped.
 */
package ch.talnofen.pgam.androidautomagic.util;

@SuppressWarnings({"UnusedDeclaration"})
public interface TipListener
{
	public void onTipClosed(boolean tipPresented);
}
