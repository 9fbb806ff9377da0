/*
 * Runs a trigger's flows at a set time of day on chosen weekdays, using one-shot AlarmManager
 * alarms that are re-armed after each firing. onStart computes the next matching moment and
 * schedules a PendingIntent aimed at ActionManagerService, and handleBroadcast recognises that
 * intent by its action and its trigger.source extra, executes the flows, then calls onStart again
 * to schedule the following occurrence. onStop cancels the alarm, even when this instance never
 * created it. The weekday flags, hour, minute and second are shared by the scheduler, the XML
 * persistence and the editor view, which all use the same Monday-first index order.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.PickerUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TimeTrigger extends AbstractTrigger implements BroadcastHandler {
    @NonNls
    @NotNull
    private final static Logger logger = Logger.getLogger(TimeTrigger.class.getName());

    /**
     * Seven flags indexed Monday (0) through Sunday (6); the default enables Monday to Friday
     * only.
     */
    private boolean[] weekdays = {true, true, true, true, true, false, false};
    /**
     * Together with minute and second this is the local time of day to fire, defaulting to
     * 06:00:00.
     */
    private int hour = 6;
    private int minute = 0;
    private int second = 0;

    /**
     * The alarm intent registered by onStart, held so onStop can cancel that same object; null
     * before the first start and after a stop.
     */
    @Nullable
    private PendingIntent pendingIntent;

    @NotNull
    @Override
    public String getDescription(@NotNull Context context) {
        return buildDefaultName(context, hour, minute, weekdays);
    }
    
    /**
     * Produces the default display name by formatting the time and the weekday set and inserting
     * both into the trigger_time_default_name resource string; the editor listeners call it with
     * unsaved values, so it reads only its arguments, not the fields.
     */
    @NotNull
    final String buildDefaultName(@NotNull Context context, int hourOfDay, int minute, boolean[] weekdays) {
        String defaultTimeFormatted = FormatUtils.formatTime(context, hourOfDay, minute);
        String defaultWeekdaysFormatted = FormatUtils.formatWeekdays(context, weekdays);
        return context.getResources().getString(R.string.trigger_time_default_name, defaultTimeFormatted, defaultWeekdaysFormatted);
    }

    /**
     * Returns the live array, not a copy, so callers that write into it change this trigger's
     * schedule.
     */
    public boolean[] getWeekdays() {
        return weekdays;
    }

    /**
     * Keeps the caller's array by reference; it must have seven entries in Monday-first order,
     * because nextExecutionTime and writeXml index 0 to 6.
     */
    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    /**
     * Walks forward day by day from today at the configured time and returns the first candidate
     * that falls on an enabled weekday and lies strictly after now, or null when no weekday is
     * enabled.
     */
    @Nullable
    private Long nextExecutionTime() {
        Long nextTime = null;

        long now = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Milliseconds are zeroed so the alarm lands exactly on the configured second.
        cal.set(Calendar.MILLISECOND, 0);

        // Ten days is enough for every weekday to appear at least once after today. Example: with
        // Monday to Friday enabled at 06:00 and now being Friday 07:00, Friday is already past,
        // Saturday (index 5) and Sunday (index 6) are off, so the loop returns the following
        // Monday at 06:00 on its fourth pass.
        for (int z = 0; z < 10; z++) {
            final int calWeekday = cal.get(Calendar.DAY_OF_WEEK);
            // maps Calendar's Sunday-based day to an index where Monday is 0
            int preCalWeekday = (calWeekday + 5) % 7;

            long calTime = cal.getTimeInMillis();
            // The strict comparison skips today's slot once its time has passed, including the
            // moment the alarm itself fires, so rescheduling from handleBroadcast moves on to a
            // later day.
            if (weekdays[preCalWeekday] && calTime > now) {
                nextTime = calTime;
                break;
            }

            // Adding to DAY_OF_MONTH rolls over month and year ends while the hour, minute and
            // second set above stay in place.
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }

        return nextTime;
    }

    /**
     * Schedules the single next occurrence; the alarm is one-shot, so each firing must call this
     * again to keep the trigger running.
     */
    @Override
    public void onStart(@NotNull ActionManagerService actionManagerService) {
        AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

        // Registers this trigger with the service, so handleBroadcast receives the intent the
        // alarm later delivers.
        actionManagerService.addIntentListener(this);

        // The request code comes from the display text's hash, so triggers with different texts
        // get separate PendingIntents, and FLAG_CANCEL_CURRENT replaces any earlier one with the
        // same code and intent, so starting again does not leave an older alarm intent behind.
        pendingIntent = PendingIntent.getService(actionManagerService, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);

        Long nextTime = nextExecutionTime();
        if (nextTime != null) {
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextTime, pendingIntent);
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.triggerToString(this) + " register next execution at " + DateUtils.formatDateTime(actionManagerService, nextTime, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.triggerToString(this) + " no next time found");
            }
        }
    }

    /**
     * Builds the intent the alarm delivers; it is built again on demand in onStop and
     * handleBroadcast, so every call must yield an equal intent.
     */
    @NotNull
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_TIME");
        // The explicit component routes the intent to ActionManagerService, which
        // PendingIntent.getService starts or delivers to.
        intent.setComponent(new ComponentName("ch.talnofen.pgam.androidautomagic", ActionManagerService.class.getName()));
        // The display text tells triggers apart when several time triggers share the same action;
        // handleBroadcast compares this extra.
        intent.putExtra("trigger.source", getDisplayText());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    /**
     * Cancels the scheduled alarm and unregisters this trigger from the service.
     */
    @Override
    public void onStop(@NotNull ActionManagerService actionManagerService) {
        final PendingIntent finalPendingIntent;
        // When this instance holds no PendingIntent, it looks for an existing one with the same
        // request code and an equal intent; FLAG_NO_CREATE returns null rather than creating one
        // when none exists, so only an alarm that is really pending gets cancelled.
        if (pendingIntent == null) {
            finalPendingIntent = PendingIntent.getService(actionManagerService, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        } else {
            finalPendingIntent = pendingIntent;
        }

        if (finalPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) actionManagerService.getSystemService(Context.ALARM_SERVICE);

            // The alarm is removed from AlarmManager and the PendingIntent itself is cancelled, so
            // a stale reference to it can no longer be sent.
            alarmManager.cancel(finalPendingIntent);
            finalPendingIntent.cancel();
            pendingIntent = null;
        }

        actionManagerService.removeIntentListener(this);

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
        }
    }

    /**
     * Returns true only when the intent is this trigger's own alarm and the trigger is active;
     * intents with another action or another trigger.source value are left for other handlers.
     */
    @Override
    public boolean handleBroadcast(@NotNull ActionManagerService actionManagerService, BroadcastReceiver receiver, @NotNull Intent intent) {
        boolean didMatch = false;

        // A freshly built intent supplies the expected action and source text, so the match
        // follows the current display text.
        Intent triggerIntent = createTriggerIntent();
        if (triggerIntent.getAction().equals(intent.getAction())) {
            String triggerValue = triggerIntent.getStringExtra("trigger.source");
            String value = intent.getStringExtra("trigger.source");
            // triggerValue comes from getDisplayText; a missing extra on the incoming intent
            // yields null, which fails equals instead of throwing.
            if (triggerValue.equals(value)) {
                // An inactive trigger neither runs its flows nor schedules its next alarm here.
                if (!isActive()) {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
                    }
                } else {
                    if (logger.isLoggable(Level.FINE)) {
                        logger.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
                    }
                    ExecutionContext executionContext = new ExecutionContext(actionManagerService, this, actionManagerService.getGlobalVariables());
                    execute(executionContext, this);

                    // Re-arms the one-shot alarm for the next enabled day after the flows have
                    // run.
                    onStart(actionManagerService);
                    
                    didMatch = true;
                }
            }
        }

        return didMatch;
    }

    @NotNull
    @Override
    public String[] getIntentActions() {
        return NO_NAMES;
    }

    /**
     * Writes child elements for the inherited fields and the schedule; readXml matches elements by
     * these exact names and weekday texts, so a change here must also be made there.
     */
    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // The useDefaultName element stores the inherited enabled field and the enabled element
        // stores active; readXml applies the same mapping.
        serializer.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
        // Each enabled day is written as its own weekday element, in index order Mon(0) to Sun(6).
        // Disabled days are omitted, and readXml relies on that.
        if (weekdays[0]) {
            serializer.startTag("", "weekday").text("Mon").endTag("", "weekday");
        }
        if (weekdays[1]) {
            serializer.startTag("", "weekday").text("Tue").endTag("", "weekday");
        }
        if (weekdays[2]) {
            serializer.startTag("", "weekday").text("Wed").endTag("", "weekday");
        }
        if (weekdays[3]) {
            serializer.startTag("", "weekday").text("Thu").endTag("", "weekday");
        }
        if (weekdays[4]) {
            serializer.startTag("", "weekday").text("Fri").endTag("", "weekday");
        }
        if (weekdays[5]) {
            serializer.startTag("", "weekday").text("Sat").endTag("", "weekday");
        }
        if (weekdays[6]) {
            serializer.startTag("", "weekday").text("Sun").endTag("", "weekday");
        }
        serializer.startTag("", "hour").text(String.valueOf(hour)).endTag("", "hour");
        serializer.startTag("", "minute").text(String.valueOf(minute)).endTag("", "minute");
        serializer.startTag("", "second").text(String.valueOf(second)).endTag("", "second");
    }

    /**
     * Reads the elements written by writeXml until the closing trigger tag or the end of the
     * document.
     */
    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser xpp, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // All days start disabled, because only enabled days are stored; a trigger with no weekday
        // elements ends with all seven flags false.
        weekdays = new boolean[7];
        String currentTag = null;
        while (true) {
            int eventType = xpp.next();
            if (eventType == XmlPullParser.END_DOCUMENT) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Remembers the open element so the text event that follows is assigned to it.
                    currentTag = xpp.getName();
                    break;
                case XmlPullParser.END_TAG:
                    if ("trigger".equals(xpp.getName())) {
                        return;
                    } else {
                        // Clearing the tag on every closing element stops whitespace between
                        // elements from being read as the value of the element just closed.
                        currentTag = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    String text = xpp.getText();
                    // Unknown element names and unknown weekday texts are ignored, while
                    // non-numeric hour, minute or second text makes Integer.parseInt throw
                    // NumberFormatException.
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("enabled".equals(currentTag)) {
                            active = Boolean.parseBoolean(text);
                        } else if ("weekday".equals(currentTag)) {
                            if ("Mon".equals(text)) {
                                weekdays[0] = true;
                            } else if ("Tue".equals(text)) {
                                weekdays[1] = true;
                            } else if ("Wed".equals(text)) {
                                weekdays[2] = true;
                            } else if ("Thu".equals(text)) {
                                weekdays[3] = true;
                            } else if ("Fri".equals(text)) {
                                weekdays[4] = true;
                            } else if ("Sat".equals(text)) {
                                weekdays[5] = true;
                            } else if ("Sun".equals(text)) {
                                weekdays[6] = true;
                            }
                        } else if ("hour".equals(currentTag)) {
                            hour = Integer.parseInt(text);
                        } else if ("minute".equals(currentTag)) {
                            minute = Integer.parseInt(text);
                        } else if ("second".equals(currentTag)) {
                            second = Integer.parseInt(text);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the editor layout into viewGroup, fills it from the given trigger or from the
     * current time, and keeps the activity's default name in step with the controls.
     */
    @Override
    public void showTriggerInfo(@NotNull final TriggerActivity triggerActivity, @NotNull final ViewGroup viewGroup, @Nullable Trigger trigger) {
        LayoutInflater inflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.trigger_time, viewGroup);

        final TimePicker timePicker = (TimePicker) viewGroup.findViewById(R.id.time_picker);
        // Matches the picker to the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(triggerActivity));
        PickerUtils.selectAllInTimePicker(timePicker);

        final CheckBox monCheckBox = (CheckBox) viewGroup.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = (CheckBox) viewGroup.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = (CheckBox) viewGroup.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = (CheckBox) viewGroup.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = (CheckBox) viewGroup.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = (CheckBox) viewGroup.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = (CheckBox) viewGroup.findViewById(R.id.sun_check_box);

        // The checkboxes are set only when editing an existing TimeTrigger; for a new trigger they
        // keep the layout's initial state and the picker starts at the current time.
        if (trigger instanceof TimeTrigger) {
            TimeTrigger timeTrigger = (TimeTrigger) trigger;
            monCheckBox.setChecked(timeTrigger.getWeekdays()[0]);
            tueCheckBox.setChecked(timeTrigger.getWeekdays()[1]);
            wedCheckBox.setChecked(timeTrigger.getWeekdays()[2]);
            thuCheckBox.setChecked(timeTrigger.getWeekdays()[3]);
            friCheckBox.setChecked(timeTrigger.getWeekdays()[4]);
            satCheckBox.setChecked(timeTrigger.getWeekdays()[5]);
            sunCheckBox.setChecked(timeTrigger.getWeekdays()[6]);

            // These values are applied before the listeners below are attached, so filling the
            // form does not fire them.
            timePicker.setCurrentHour(timeTrigger.getHour());
            timePicker.setCurrentMinute(timeTrigger.getMinute());
        } else {
            Calendar now = Calendar.getInstance();
            timePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(now.get(Calendar.MINUTE));
        }
        
        // Rebuilds the weekday array from all seven checkboxes on every change, then recomputes
        // the default name with the picker's current time.
        final CompoundButton.OnCheckedChangeListener weekdayListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                boolean[] weekdays = new boolean[7];
                weekdays[0] = monCheckBox.isChecked();
                weekdays[1] = tueCheckBox.isChecked();
                weekdays[2] = wedCheckBox.isChecked();
                weekdays[3] = thuCheckBox.isChecked();
                weekdays[4] = friCheckBox.isChecked();
                weekdays[5] = satCheckBox.isChecked();
                weekdays[6] = sunCheckBox.isChecked();
                
                final String defaultName = buildDefaultName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), weekdays);
                triggerActivity.setDefaultName(defaultName);
            }
        };
        
        // Same recomputation when the time changes; it reads the time back from the picker instead
        // of using the callback's arguments.
        final TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(@NotNull TimePicker timePicker, int hourOfDay, int minute) {
                boolean[] weekdays = new boolean[7];
                weekdays[0] = monCheckBox.isChecked();
                weekdays[1] = tueCheckBox.isChecked();
                weekdays[2] = wedCheckBox.isChecked();
                weekdays[3] = thuCheckBox.isChecked();
                weekdays[4] = friCheckBox.isChecked();
                weekdays[5] = satCheckBox.isChecked();
                weekdays[6] = sunCheckBox.isChecked();
                
                final String defaultName = buildDefaultName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), weekdays);
                triggerActivity.setDefaultName(defaultName);
            }
        };

        monCheckBox.setOnCheckedChangeListener(weekdayListener);
        tueCheckBox.setOnCheckedChangeListener(weekdayListener);
        wedCheckBox.setOnCheckedChangeListener(weekdayListener);
        thuCheckBox.setOnCheckedChangeListener(weekdayListener);
        friCheckBox.setOnCheckedChangeListener(weekdayListener);
        satCheckBox.setOnCheckedChangeListener(weekdayListener);
        sunCheckBox.setOnCheckedChangeListener(weekdayListener);
        timePicker.setOnTimeChangedListener(timeListener);

        // Sets the default name once for the initial state, since no listener has fired yet.
        boolean[] weekdays = new boolean[7];
        weekdays[0] = monCheckBox.isChecked();
        weekdays[1] = tueCheckBox.isChecked();
        weekdays[2] = wedCheckBox.isChecked();
        weekdays[3] = thuCheckBox.isChecked();
        weekdays[4] = friCheckBox.isChecked();
        weekdays[5] = satCheckBox.isChecked();
        weekdays[6] = sunCheckBox.isChecked();

        final String defaultName = buildDefaultName(triggerActivity, timePicker.getCurrentHour(), timePicker.getCurrentMinute(), weekdays);
        triggerActivity.setDefaultName(defaultName);
    }

    /**
     * Copies the editor's current state into this trigger, in the same Monday-first order as
     * showTriggerInfo.
     */
    @Override
    public void populateView(@NotNull ViewGroup viewGroup) {
        CheckBox monCheckBox = (CheckBox) viewGroup.findViewById(R.id.mon_check_box);
        CheckBox tueCheckBox = (CheckBox) viewGroup.findViewById(R.id.tue_check_box);
        CheckBox wedCheckBox = (CheckBox) viewGroup.findViewById(R.id.wed_check_box);
        CheckBox thuCheckBox = (CheckBox) viewGroup.findViewById(R.id.thu_check_box);
        CheckBox friCheckBox = (CheckBox) viewGroup.findViewById(R.id.fri_check_box);
        CheckBox satCheckBox = (CheckBox) viewGroup.findViewById(R.id.sat_check_box);
        CheckBox sunCheckBox = (CheckBox) viewGroup.findViewById(R.id.sun_check_box);

        boolean[] weekdays = new boolean[7];
        weekdays[0] = monCheckBox.isChecked();
        weekdays[1] = tueCheckBox.isChecked();
        weekdays[2] = wedCheckBox.isChecked();
        weekdays[3] = thuCheckBox.isChecked();
        weekdays[4] = friCheckBox.isChecked();
        weekdays[5] = satCheckBox.isChecked();
        weekdays[6] = sunCheckBox.isChecked();

        this.setWeekdays(weekdays);

        TimePicker timePicker = (TimePicker) viewGroup.findViewById(R.id.time_picker);
        // Clearing focus lets a value still being typed into the picker's text field be applied
        // before the hour and minute are read.
        timePicker.clearFocus();
        this.setHour(timePicker.getCurrentHour());
        this.setMinute(timePicker.getCurrentMinute());
        // The editor has no seconds control, so any saved seconds value is reset to zero.
        this.setSecond(0);
    }
}
