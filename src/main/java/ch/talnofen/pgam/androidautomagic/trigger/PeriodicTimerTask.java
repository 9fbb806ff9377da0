/*
 * Fires on the background thread of a java.util.Timer and forwards each tick to the trigger's
 * handler as a PeriodicTimerRunnable.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.os.Handler;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import java.util.TimerTask;

class PeriodicTimerTask extends TimerTask {

	final PeriodicTimerTrigger trigger;
	final ActionManagerService service;
	
	PeriodicTimerTask(PeriodicTimerTrigger trigger, ActionManagerService service) {
		this.trigger = trigger;
		this.service = service;
	}

	@Override
	public void run() {
		// Handler is read once into a local because onStop can null the volatile field at any
		// moment; once it is null, ticks are dropped.
		Handler handler = trigger.handler;
		if (handler != null) {
			handler.post(new PeriodicTimerRunnable(this));
		}
	}
}
