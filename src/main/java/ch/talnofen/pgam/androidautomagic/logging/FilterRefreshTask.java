/*
 * A coalesced task that redraws a LogActivity's log using that activity's current filter text.
 */
package ch.talnofen.pgam.androidautomagic.logging;

import ch.talnofen.pgam.androidautomagic.util.CoalescedTask;

class FilterRefreshTask extends CoalescedTask
{
	final LogActivity activity;

	FilterRefreshTask(LogActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.refreshLog(activity.filterText);
	}
}
