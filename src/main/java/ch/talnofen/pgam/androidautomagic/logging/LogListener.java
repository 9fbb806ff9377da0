/*
 * Callback that log handlers invoke after each record they publish.
 */
package ch.talnofen.pgam.androidautomagic.logging;

public interface LogListener
{
	public void onLogUpdate();
}
