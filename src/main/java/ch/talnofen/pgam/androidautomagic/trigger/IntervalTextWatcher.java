/*
 * Keeps the trigger editor's suggested default name in step with the interval field. After each
 * text change it reads the interval, falling back to five minutes, and reads the wake checkbox. It
 * rebuilds the name through the trigger's buildName and hands it to the activity.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.text.Editable;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;

class IntervalTextWatcher extends SimpleTextWatcher {

	final PeriodicTimerTrigger trigger;
	final TriggerActivity triggerActivity;
	final EditText intervalEditText;
	final CheckBox wakeDeviceCheckBox;

	IntervalTextWatcher(PeriodicTimerTrigger trigger, TriggerActivity triggerActivity, EditText intervalEditText, CheckBox wakeDeviceCheckBox) {
		this.trigger = trigger;
		this.triggerActivity = triggerActivity;
		this.intervalEditText = intervalEditText;
		this.wakeDeviceCheckBox = wakeDeviceCheckBox;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The checkbox is read live rather than cached, so the name reflects both inputs as they
		// are now.
		triggerActivity.setDefaultName(trigger.buildName(triggerActivity, NumberInputs.readLong(intervalEditText, 5 * 60 * 1000), wakeDeviceCheckBox.isChecked()));
	}
}
