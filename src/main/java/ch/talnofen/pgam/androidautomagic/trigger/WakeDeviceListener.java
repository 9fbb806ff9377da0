/*
 * Keeps the editor's suggested default name current when the wake-device checkbox is toggled. On
 * each toggle it reads the interval field, falling back to five minutes, and reads the checkbox
 * state. It rebuilds the name through the trigger's buildName and passes it to the activity.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

class WakeDeviceListener implements CompoundButton.OnCheckedChangeListener {

	final PeriodicTimerTrigger trigger;
	final TriggerActivity triggerActivity;
	final EditText intervalEditText;
	final CheckBox wakeDeviceCheckBox;

	WakeDeviceListener(PeriodicTimerTrigger trigger, TriggerActivity triggerActivity, EditText intervalEditText, CheckBox wakeDeviceCheckBox) {
		this.trigger = trigger;
		this.triggerActivity = triggerActivity;
		this.intervalEditText = intervalEditText;
		this.wakeDeviceCheckBox = wakeDeviceCheckBox;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The stored checkbox is read instead of isChecked, which gives the same value.
		triggerActivity.setDefaultName(trigger.buildName(triggerActivity, NumberInputs.readLong(intervalEditText, 5 * 60 * 1000), wakeDeviceCheckBox.isChecked()));
	}
}
