/*
 * Runs one timer tick of a short-interval trigger on the thread of the handler it was posted to.
 * If the trigger has been switched to inactive, it only logs. Otherwise it builds an execution
 * context from the task's service and the service's global variables, and executes the trigger.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;

import java.util.logging.Level;

class PeriodicTimerRunnable implements Runnable {

	final PeriodicTimerTask timerTask;

	PeriodicTimerRunnable(PeriodicTimerTask timerTask) {
		this.timerTask = timerTask;
	}

	@Override
	public void run() {
		// The activity check happens here, at run time, so a tick already queued before the
		// trigger was deactivated does nothing.
		if (!timerTask.trigger.isActive()) {
			if (PeriodicTimerTrigger.LOGGER.isLoggable(Level.INFO)) {
				PeriodicTimerTrigger.LOGGER.log(Level.INFO, LogFormat.triggerToString(timerTask.trigger) + " not enabled -> not processing");
			}
			return;
		}

		ExecutionContext executionContext = new ExecutionContext(timerTask.service, timerTask.trigger, timerTask.service.getGlobalVariables());
		AbstractTrigger.execute(executionContext, timerTask.trigger);
	}
}
