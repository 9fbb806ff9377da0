/*
 * Fires a trigger repeatedly at a fixed interval, using one of two scheduling paths chosen in
 * onStart. Intervals under 10 seconds run on an in-process Timer whose ticks are posted to the
 * service's main looper while a partial wake lock is held. Longer intervals use AlarmManager with
 * a service PendingIntent, and those intents come back through handleBroadcast. Non-waking alarms
 * are one-shot and are re-armed there after each execution. onStop undoes whichever path was set
 * up. The class also persists its settings to XML and drives the editor view through two small
 * listener classes.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.io.IOException;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Trigger which triggers on the given frequency.
 */
public class PeriodicTimerTrigger extends AbstractTrigger implements BroadcastHandler {

	@NonNls
	@NotNull
	static final Logger LOGGER = Logger.getLogger(PeriodicTimerTrigger.class.getName());

	/**
	 * Defaults to 300000 ms (five minutes), the same fallback used when parsing or reading the
	 * field fails.
	 */
	private long intervalMillis = 5 * 60 * 1000;

	private boolean wakeDevice = true;

	@Nullable
	private Timer timer;

	/**
	 * Set only on the short-interval path; it is volatile because the Timer thread reads it while
	 * onStop clears it on the caller's thread.
	 */
	@Nullable
	volatile Handler handler;

	/**
	 * Holds the last registered alarm so that onStop can cancel it; handleBroadcast replaces it on
	 * each re-arm.
	 */
	@Nullable
	private PendingIntent alarmIntent;

	@Nullable
	private WakeLockTracker wakeLock;

	@NotNull
	@Override
	public String getDescription(@NotNull Context context) {
		return buildName(context, intervalMillis, wakeDevice);
	}

	/**
	 * The suffix is added only when waking is off. For 60000 ms with wakeDevice false, the result
	 * is the formatted name for Duration.format(60000) followed by a space and the "don't wake"
	 * suffix.
	 */
	@NotNull
	String buildName(@NotNull Context context, long intervalMillis, boolean wakeDevice) {
		String suffix = wakeDevice ? "" : " " + context.getResources().getString(R.string.dont_wake_device_suffix);
		return context.getResources().getString(R.string.trigger_periodic_timer_default_name, Duration.format(intervalMillis) + suffix);
	}

	public PeriodicTimerTrigger() {
		super();
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}

	public void setIntervalMillis(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public boolean isWakeDevice() {
		return wakeDevice;
	}

	public void setWakeDevice(boolean wakeDevice) {
		this.wakeDevice = wakeDevice;
	}

	@Override
	public void onStart(@NotNull ActionManagerService service) {
		service.addIntentListener(this);
		
		// Example: 5000 ms takes the Timer path and 10000 ms takes the alarm path. On the Timer
		// path the wakeDevice setting is not consulted and the wake lock is always held.
		if (intervalMillis < 10000) {
			// short intervals: use an in-process timer and keep the device awake
			handler = new Handler(service.getMainLooper());
			
			PowerManager powerManager = ((PowerManager) service.getSystemService(Context.POWER_SERVICE));
			
			WakeLockTracker wakeLockTracker = new WakeLockTracker(service, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PeriodicTimerTrigger.class.getSimpleName()), PeriodicTimerTrigger.class.getSimpleName());
			wakeLockTracker.acquire();
			wakeLock = wakeLockTracker;
			
			Timer timer = new Timer("TriggerPeriodicTimer");
			// First run comes one interval after start, then at fixed intervals from the Timer
			// thread.
			timer.schedule(new PeriodicTimerTask(this, service), intervalMillis, intervalMillis);
			this.timer = timer;
		} else {
			AlarmManager alarmManager = ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));

			if (wakeDevice) {
				// The request code is the display text's hash, and FLAG_CANCEL_CURRENT replaces
				// any earlier matching PendingIntent, so restarting does not stack alarms for the
				// same trigger.
				alarmIntent = PendingIntent.getService(service, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + intervalMillis, intervalMillis, alarmIntent);
			} else {
				// non-waking alarms are re-registered after each invocation
				alarmIntent = PendingIntent.getService(service, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + intervalMillis, alarmIntent);
			}
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " registered");
		}
	}

	@NotNull
	private Intent createTriggerIntent() {
		// handleBroadcast rebuilds this same intent to recognise its own alarms, so the action
		// string and the trigger.source extra must stay identical in both places.
		Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_PERIODIC_TIMER");
		intent.setComponent(new ComponentName("ch.talnofen.pgam.androidautomagic", ActionManagerService.class.getName()));
		intent.putExtra("trigger.source", getDisplayText());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
		return intent;
	}

	@Override
	public void onStop(@NotNull ActionManagerService service) {
		service.removeIntentListener(this);
		
		if (timer != null) {
			timer.cancel();
			timer = null;
			
			if (LOGGER.isLoggable(Level.INFO)) {
				LOGGER.log(Level.INFO, LogFormat.triggerToString(this) + " timer stopped.");
			}
		}
		// Clearing the handler makes any later Timer tick skip posting, and runnables already
		// queued still recheck isActive.
		if (handler != null) {
			handler = null;
		}
		if (wakeLock != null) {
			wakeLock.release(true);
			wakeLock = null;
		}
		// Cancelling through AlarmManager removes the schedule, and cancelling the PendingIntent
		// itself invalidates it.
		if (alarmIntent != null) {
			((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
			alarmIntent.cancel();
			alarmIntent = null;
		}
		if (LOGGER.isLoggable(Level.FINE)) {
			LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
		}
	}

	@NotNull
	@Override
	public String[] getIntentActions() {
		return NO_NAMES;
	}

	@Override
	public boolean handleBroadcast(@NotNull ActionManagerService service, BroadcastReceiver receiver, @NotNull Intent intent) {
		boolean handled = false;
		// The expected intent is rebuilt from the current display text, so renaming a trigger
		// while it runs makes old alarms stop matching.
		Intent expectedIntent = createTriggerIntent();

		if (expectedIntent.getAction().equals(intent.getAction())) {
			if (expectedIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {

				// A matching but inactive trigger returns false, meaning not handled.
				if (!isActive()) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
					}
					return false;
				}

				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
				}
				
				ExecutionContext executionContext = new ExecutionContext(service, this, service.getGlobalVariables());
				execute(executionContext, this);

				// One-shot RTC alarms are re-armed after execution, so the gap is measured from
				// when the flow finishes. With an interval of 60000 ms, the next alarm is set to
				// the current time plus 60000.
				if (!wakeDevice) {
					long nextTime = System.currentTimeMillis() + intervalMillis;
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " registering next invocation at " + LogFormat.formatTimestamp(nextTime));
					}
					
					AlarmManager alarmManager = ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE));
					alarmIntent = PendingIntent.getService(service, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);
					alarmManager.set(AlarmManager.RTC, nextTime, alarmIntent);
				}
				
				handled = true;
			} else {
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, LogFormat.triggerToString(this) + " trigger source does not match " + expectedIntent.getStringExtra("trigger.source") + ", " + intent.getStringExtra("trigger.source"));
				}
			}
		}
		return handled;
	}

	@Override
	public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
		// Tag names do not match field names: useDefaultName stores enabled and enabled stores
		// active, and readXml uses the same mapping.
		serializer.startTag("", "useDefaultName")
				.text(String.valueOf(enabled))
				.endTag("", "useDefaultName");
		
		serializer.startTag("", "name")
				.text(name)
				.endTag("", "name");

		serializer.startTag("", "enabled")
				.text(String.valueOf(active))
				.endTag("", "enabled");

		serializer.startTag("", "frequency")
				.text(String.valueOf(intervalMillis))
				.endTag("", "frequency");
		
		serializer.startTag("", "wakeDevice")
				.text(String.valueOf(wakeDevice))
				.endTag("", "wakeDevice");
	}

	@Override
	public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser parser, @NotNull ImportState importState) throws IOException, XmlPullParserException {
		// Remembers the last opened tag so that text events can be matched to a field.
		String currentTagName = null;

		while (true) {
			switch (parser.next()) {
				case XmlPullParser.START_TAG:
					currentTagName = parser.getName();
					break;
				case XmlPullParser.TEXT:
					String value = parser.getText();
					
					// Text outside a tag, such as whitespace after a closing tag, is ignored
					// because END_TAG resets the tag name to null.
					if (currentTagName != null) {
						if ("useDefaultName".equals(currentTagName)) {
							enabled = Boolean.parseBoolean(value);
						} else if ("name".equals(currentTagName)) {
							name = value;
						} else if ("enabled".equals(currentTagName)) {
							active = Boolean.parseBoolean(value);
						} else if ("frequency".equals(currentTagName)) {
							// A missing or unparsable frequency gives 300000 ms.
							intervalMillis = NumberInputs.parseLongOrDefault(value, 5 * 60 * 1000);
						} else if ("wakeDevice".equals(currentTagName)) {
							wakeDevice = Boolean.parseBoolean(value);
						}
					}
					break;
				case XmlPullParser.END_TAG:
					// Parsing stops at the enclosing trigger end tag, leaving the parser there for
					// the caller; it also stops at the end of the document.
					if ("trigger".equals(parser.getName())) {
						return;
					} else {
						currentTagName = null;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					return;
				default:
					break;
			}
		}
	}

	@Override
	public void showTriggerInfo(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup parent, @Nullable Trigger trigger) {
		LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.trigger_periodic_timer, parent);

		final EditText intervalEditText = ((EditText) parent.findViewById(R.id.interval_edit_text));
		final CheckBox wakeDeviceCheckBox = ((CheckBox) parent.findViewById(R.id.wake_device_check_box));

		// Prefilling happens before the listeners are attached, so setText does not fire the
		// watcher.
		if (trigger instanceof PeriodicTimerTrigger) {
			PeriodicTimerTrigger periodicTimerTrigger = (PeriodicTimerTrigger) trigger;
			intervalEditText.setText(Duration.format(periodicTimerTrigger.getIntervalMillis()));
			wakeDeviceCheckBox.setChecked(periodicTimerTrigger.isWakeDevice());
		} else {
			intervalEditText.setText(Duration.format(5 * 60 * 1000));
			wakeDeviceCheckBox.setChecked(true);
		}
		intervalEditText.addTextChangedListener(new IntervalTextWatcher(this, triggerActivity, intervalEditText, wakeDeviceCheckBox));
		wakeDeviceCheckBox.setOnCheckedChangeListener(new WakeDeviceListener(this, triggerActivity, intervalEditText, wakeDeviceCheckBox));

		// Because the prefill did not trigger the listeners, the default name is set once here by
		// hand.
		triggerActivity.setDefaultName(buildName(triggerActivity, NumberInputs.readLong(intervalEditText, 5 * 60 * 1000), wakeDeviceCheckBox.isChecked()));
	}

	@Override
	public void populateView(@NotNull ViewGroup parent) {
		EditText intervalEditText = (EditText) parent.findViewById(R.id.interval_edit_text);
		// Writes the edited values back into this trigger, with five minutes as the fallback for
		// the interval.
		setIntervalMillis(NumberInputs.readLong(intervalEditText, 5 * 60 * 1000));
		
		CheckBox wakeDeviceCheckBox = (CheckBox) parent.findViewById(R.id.wake_device_check_box);
		setWakeDevice(wakeDeviceCheckBox.isChecked());
	}
}
