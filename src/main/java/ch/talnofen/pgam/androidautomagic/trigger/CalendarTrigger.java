/*
 * Schedules a calendar-based trigger with AlarmManager and runs its flows when its alarm intent
 * comes back. nextExecutionTime returns the anchor date while it is in the future and otherwise
 * searches forward for the next monthly-weekday, monthly-day or yearly occurrence. onStart arms a
 * one-shot wake-up alarm for that time. handleBroadcast recognises the alarm by its action and
 * trigger.source extra, runs the flows and calls onStart again to arm the next one, and onStop
 * cancels it. writeXml and readXml persist the fields, and showTriggerInfo binds pickers that edit
 * the same fields.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.PickerUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CalendarTrigger extends AbstractTrigger implements BroadcastHandler {

    @NonNls
    @NotNull
    private static final Logger LOG = Logger.getLogger(CalendarTrigger.class.getName());

    /**
     * Repeat rule; with ONE_TIME there is no occurrence once the anchor date has passed.
     */
    @NotNull
    RepeatType repeatType = RepeatType.ONE_TIME;

    /**
     * Anchor moment: the first occurrence, and the source of the time of day, weekday, week
     * ordinal and day of month that every later occurrence copies.
     */
    @NotNull
    Date date = new Date();

    /**
     * Alarm intent created in onStart and cancelled in onStop; null when this instance holds no
     * alarm.
     */
    @Nullable
    private PendingIntent pendingIntent;

    @Override
    @NotNull
    public String getDescription(@NotNull Context context) {
        return buildDescription(context, repeatType, date);
    }

    @NotNull
    private String buildDescription(@NotNull Context context, @NotNull RepeatType repeatType, @NotNull Date date) {
        String repeat = LocalizedText.translate("CalendarRepeatType." + repeatType.name());

        switch (repeatType) {
            case MONTHLY_WEEKDAY_FROM_BEGIN:
                repeat += " (" + getWeekdayFromBeginLabel(context) + ")";
                break;
            case MONTHLY_WEEKDAY_FROM_END:
                repeat += " (" + getWeekdayFromEndLabel(context) + ")";
                break;
            case MONTHLY_DAY:
                repeat += " (" + getMonthlyDayLabel(context) + ")";
                break;
            case YEARLY:
                repeat += " (" + getYearlyLabel(context) + ")";
                break;
        }

        return context.getResources().getString(
                R.string.trigger_calendar_default_name,
                FormatUtils.formatDateTime(context, date.getTime()),
                repeat);
    }

    @NotNull
    public RepeatType getRepeatType() {
        return repeatType;
    }

    @NotNull
    public Date getDate() {
        return date;
    }

    @Nullable
    private Long nextExecutionTime() {
        long now = System.currentTimeMillis();
        // A future anchor is always the next occurrence, whatever the rule.
        if (date.getTime() > now) {
            return date.getTime();
        }

        Long next;
        switch (repeatType) {
            case ONE_TIME:
                next = null;
                break;
            case MONTHLY_WEEKDAY_FROM_BEGIN: {
                Calendar searchDate = Calendar.getInstance();

                searchDate.setTime(date);
                int dow = searchDate.get(Calendar.DAY_OF_WEEK);
                int originalMonth = searchDate.get(Calendar.MONTH);
                int week = 0;

                // Week ordinal from the start of the month counts how many whole-week steps back
                // stay in the same month. Example: a Wednesday the 15th stays in its month at 15,
                // 8 and 1, so week is 3. Because i=0 always matches and 35 days back always leaves
                // the month, week is 1 to 5.
                for (int i = 0; i < 6; i++) {
                    searchDate.setTime(date);
                    searchDate.add(Calendar.DAY_OF_MONTH, -i * 7);
                    if (originalMonth == searchDate.get(Calendar.MONTH)) {
                        week = i + 1;
                    }
                }

                // Searches month by month; the bound caps the loop, and running out yields null.
                long maxI = 99999;
                for (int i = 1; i < maxI; i++) {
                    searchDate.setTime(date);
                    // Jumps to the first of the month i months after the anchor, keeping the
                    // anchor's time of day, then steps forward to the first matching weekday,
                    // which takes at most six steps.
                    searchDate.set(Calendar.DAY_OF_MONTH, 1);
                    searchDate.add(Calendar.MONTH, i);
                    for (int step = 0; step < 7 && searchDate.get(Calendar.DAY_OF_WEEK) != dow; step++) {
                        searchDate.add(Calendar.DAY_OF_MONTH, 1);
                    }
                    int month = searchDate.get(Calendar.MONTH);

                    // Moves to the same ordinal weekday; a fifth occurrence may spill into the
                    // next month, and then this month is skipped. Example: in a 30-day month whose
                    // first Friday is the 3rd, the fifth Friday would be day 31, which rolls over,
                    // so the search moves on.
                    searchDate.add(Calendar.DAY_OF_MONTH, (week - 1) * 7);
                    if (searchDate.get(Calendar.MONTH) != month) {
                        continue;
                    }

                    // Occurrences at or before now are skipped so the alarm always lies in the
                    // future.
                    if (searchDate.getTimeInMillis() <= now) {
                        continue;
                    }

                    return searchDate.getTimeInMillis();
                }
                next = null;
                break;
            }
            case MONTHLY_WEEKDAY_FROM_END: {
                Calendar searchDate = Calendar.getInstance();

                searchDate.setTime(date);
                int dow = searchDate.get(Calendar.DAY_OF_WEEK);
                int originalMonth = searchDate.get(Calendar.MONTH);
                int week = 0;

                // Mirror of the begin case: counts week steps forward that stay in the month, so
                // the last Friday of a month has week 1 and the one before it has week 2.
                for (int i = 0; i < 6; i++) {
                    searchDate.setTime(date);
                    searchDate.add(Calendar.DAY_OF_MONTH, i * 7);
                    if (originalMonth == searchDate.get(Calendar.MONTH)) {
                        week = i + 1;
                    }
                }

                // Searches month by month with a smaller bound than the begin case; running out
                // yields null.
                long maxI = 9999;
                for (int i = 1; i < maxI; i++) {
                    searchDate.setTime(date);
                    // Adding the months first and only then setting the day to the month's actual
                    // length lands on the last day even when the anchor day is clamped. Example:
                    // 31 Jan plus one month gives 28 or 29 Feb, which is already that month's
                    // maximum.
                    searchDate.add(Calendar.MONTH, i);
                    searchDate.set(Calendar.DAY_OF_MONTH, searchDate.getActualMaximum(Calendar.DAY_OF_MONTH));
                    // Steps back from the month's last day to the last matching weekday.
                    for (int step = 0; step < 7 && searchDate.get(Calendar.DAY_OF_WEEK) != dow; step++) {
                        searchDate.add(Calendar.DAY_OF_MONTH, -1);
                    }
                    int month = searchDate.get(Calendar.MONTH);

                    // Steps back (week - 1) weeks; landing in the previous month skips this one.
                    searchDate.add(Calendar.DAY_OF_MONTH, (week - 1) * -7);
                    if (searchDate.get(Calendar.MONTH) != month) {
                        continue;
                    }

                    if (searchDate.getTimeInMillis() <= now) {
                        continue;
                    }

                    return searchDate.getTimeInMillis();
                }
                next = null;
                break;
            }
            case MONTHLY_DAY: {
                Calendar searchDate = Calendar.getInstance();

                searchDate.setTime(date);
                int day = searchDate.get(Calendar.DAY_OF_MONTH);

                long maxI = 99999;
                for (int i = 1; i < maxI; i++) {
                    searchDate.setTime(date);
                    searchDate.add(Calendar.MONTH, i);

                    // Calendar.add clamps to the last valid day, so a changed day of month marks a
                    // month without that day. Example: an anchor of 31 Jan gives 28 or 29 Feb at
                    // i=1, which is skipped, and 31 Mar at i=2, which is used if it is after now.
                    if (searchDate.get(Calendar.DAY_OF_MONTH) != day) {
                        continue;
                    }

                    if (searchDate.getTimeInMillis() <= now) {
                        continue;
                    }

                    return searchDate.getTimeInMillis();
                }
                next = null;
                break;
            }
            case YEARLY: {
                Calendar searchDate = Calendar.getInstance();

                searchDate.setTime(date);
                int day = searchDate.get(Calendar.DAY_OF_MONTH);

                long maxI = 9999;
                for (int i = 1; i < maxI; i++) {
                    searchDate.setTime(date);
                    searchDate.add(Calendar.YEAR, i);

                    // The same clamping test per year: an anchor of 29 Feb becomes 28 Feb in
                    // common years and is skipped, so only leap years match.
                    if (searchDate.get(Calendar.DAY_OF_MONTH) != day) {
                        continue;
                    }

                    if (searchDate.getTimeInMillis() <= now) {
                        continue;
                    }

                    return searchDate.getTimeInMillis();
                }
                next = null;
                break;
            }
            default:
                next = null;
                break;
        }

        return next;
    }

    @Override
    public void onStart(@NotNull final ActionManagerService service) {
        final AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

        service.addIntentListener(this);

        // The request code and intent must equal those built in onStop so that the FLAG_NO_CREATE
        // lookup there finds this intent. FLAG_CANCEL_CURRENT cancels any earlier pending intent
        // with the same identity before creating this one.
        pendingIntent = PendingIntent.getService(service, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_CANCEL_CURRENT);

        Long nextExecution = nextExecutionTime();
        if (nextExecution != null) {
            // set is one-shot; the rearm in handleBroadcast is what schedules the following
            // occurrence.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextExecution, pendingIntent);
            if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, LogFormat.triggerToString(this) + " register next execution at " + android.text.format.DateUtils.formatDateTime(service, nextExecution, android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME));
        } else {
            if (LOG.isLoggable(Level.INFO)) LOG.log(Level.INFO, LogFormat.triggerToString(this) + " no next time found");
        }
    }

    @NotNull
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_CALENDAR");
        intent.setComponent(new ComponentName("ch.talnofen.pgam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getDisplayText());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);

        return intent;
    }

    @Override
    public void onStop(@NotNull final ActionManagerService service) {
        // Prefers the intent held since onStart; when the field is null, the FLAG_NO_CREATE lookup
        // returns an existing matching intent or null.
        PendingIntent pendingIntent = this.pendingIntent;
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getService(service, getDisplayText().hashCode(), createTriggerIntent(), PendingIntent.FLAG_NO_CREATE);
        }

        if (pendingIntent != null) {
            final AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // Both the alarm and the pending intent are cancelled, so no later firing of this
            // intent reaches the service.
            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
            this.pendingIntent = null;
        }

        service.removeIntentListener(this);

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
        }
    }

    @Override
    public boolean handleBroadcast(@NotNull final ActionManagerService service, final BroadcastReceiver onReceive, @NotNull final Intent eventIntent) {
        Intent triggerIntent = createTriggerIntent();

        // A match needs both the calendar action and the same display text; an intent without the
        // extra yields null, which does not match.
        if (!triggerIntent.getAction().equals(eventIntent.getAction()) || !triggerIntent.getStringExtra("trigger.source").equals(eventIntent.getStringExtra("trigger.source"))) {
            return false;
        }

        // An inactive trigger is not rearmed here, so its alarm chain ends with this firing.
        if (!isActive()) {
            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
            }
            return false;
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
        }

        ExecutionContext executionContext = new ExecutionContext(service, this, service.getGlobalVariables());
        execute(executionContext, this);

        // Re-enters onStart to compute and arm the next occurrence; for ONE_TIME with a past
        // anchor none is found and no alarm is set.
        onStart(service);

        return true;
    }

    @Override
    public void populateView(@NotNull ViewGroup deviceScrollView) {
    }

    @Override
    @NotNull
    public String[] getIntentActions() {
        return NO_NAMES;
    }

    @Override
    public void writeXml(@NotNull final ActionManagerService service, @NotNull final XmlSerializer serializer) throws IOException {
        serializer.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
        serializer.startTag("", "calendarRepeatType").text(repeatType.name()).endTag("", "calendarRepeatType");
        serializer.startTag("", "date").text(String.valueOf(date.getTime())).endTag("", "date");
    }

    @Override
    public void readXml(@NotNull final ActionManagerService service, @NotNull final XmlPullParser parser, @SuppressWarnings("UnusedParameters") @NotNull final ImportState importState) throws IOException, XmlPullParserException {
        String name = null;

        eventLoop:
        while (true) {
            int eventType = parser.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    break;

                case XmlPullParser.TEXT: {
                    String text = parser.getText();
                    if (name != null) {
                        if ("useDefaultName".equals(name)) {
                            enabled = Boolean.parseBoolean(text);
                        } else if ("name".equals(name)) {
                            this.name = text;
                        } else if ("enabled".equals(name)) {
                            active = Boolean.parseBoolean(text);
                        } else if ("calendarRepeatType".equals(name)) {
                            repeatType = RepeatType.valueOf(text);
                        } else if ("date".equals(name)) {
                            // The date tag holds epoch milliseconds, as written by writeXml.
                            date = new Date(NumberInputs.parseLongOrDefault(text, 0L));
                        }
                    }
                    break;
                }

                case XmlPullParser.END_TAG:
                    if ("trigger".equals(parser.getName())) {
                        break eventLoop;
                    }
                    name = null;
                    break;

                case XmlPullParser.END_DOCUMENT:
                    break eventLoop;
            }
        }
    }

    @Override
    public void showTriggerInfo(@NotNull final TriggerActivity activity, @NotNull final ViewGroup baseLayout, @Nullable final Trigger stub) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        inflater.inflate(R.layout.trigger_calendar, baseLayout);

        final Button dateButton = (Button) baseLayout.findViewById(R.id.calendar_date_button);
        final Button timeButton = (Button) baseLayout.findViewById(R.id.calendar_time_button);
        final Spinner repeatSpinner = (Spinner) baseLayout.findViewById(R.id.calendar_repeat_spinner);
        // Spinner positions follow the RepeatType declaration order; setSelection and
        // onItemSelected rely on this through ordinal and values().
        List<String> repeatItems = new ArrayList<String>();
        for (RepeatType repeatType : RepeatType.values()) {
            repeatItems.add(LocalizedText.translate("CalendarRepeatType." + repeatType.name()));
        }
        final ArrayAdapter<String> repeatSpinnerAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, repeatItems);
        repeatSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        repeatSpinner.setAdapter(repeatSpinnerAdapter);
        final TextView nextTimeTextView = (TextView) baseLayout.findViewById(R.id.calendar_next_time_text_view);

        if (stub instanceof CalendarTrigger) {
            CalendarTrigger fastForwardTrigger = (CalendarTrigger) stub;
            date = fastForwardTrigger.getDate();
            repeatType = fastForwardTrigger.getRepeatType();
        } else {
            date = new Date();
            repeatType = RepeatType.ONE_TIME;
        }

        dateButton.setText(FormatUtils.formatDate(activity, date.getTime(), true));
        timeButton.setText(FormatUtils.formatTime(activity, date.getTime()));
        // refreshLabels replaces these plain items with labels carrying details of the current
        // date, in the same order, before the selection is set.
        refreshLabels(activity, repeatSpinnerAdapter, nextTimeTextView);
        repeatSpinner.setSelection(repeatType.ordinal());

        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Seeds the picker from the current date so the time of day is kept when only the
                // date changes.
                final Calendar today = Calendar.getInstance();
                today.setTime(date);
                DatePickerDialog datePickerDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
                    private boolean done = false;

                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                        // The flag lets the body run only once per dialog, even if the callback is
                        // delivered again.
                        if (!done) {
                            done = true;

                            today.set(Calendar.YEAR, year);
                            today.set(Calendar.MONTH, monthOfYear);
                            today.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            date = today.getTime();
                            dateButton.setText(FormatUtils.formatDate(activity, date.getTime(), true));
                            refreshLabels(activity, repeatSpinnerAdapter, nextTimeTextView);
                            activity.setDefaultName(buildDescription(activity, repeatType, date));
                        }
                    }
                }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                PickerUtils.selectAllInDatePickerDialog(datePickerDialog);
                datePickerDialog.show();
            }
        });
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Calendar today = Calendar.getInstance();
                today.setTime(date);
                TimePickerDialog timePickerDialog = new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    private boolean done = false;

                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        if (!done) {
                            done = true;

                            today.set(Calendar.HOUR_OF_DAY, hours);
                            today.set(Calendar.MINUTE, minutes);
                            // Seconds are zeroed so the occurrence falls on the chosen minute;
                            // milliseconds are carried over from the previous date.
                            today.set(Calendar.SECOND, 0);

                            date = today.getTime();
                            timeButton.setText(FormatUtils.formatTime(activity, date.getTime()));
                            refreshLabels(activity, repeatSpinnerAdapter, nextTimeTextView);
                            activity.setDefaultName(buildDescription(activity, repeatType, date));
                        }
                    }
                }, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), DateFormat.is24HourFormat(activity));
                PickerUtils.selectAllInTimePickerDialog(timePickerDialog);
                timePickerDialog.show();
            }
        });
        repeatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                // Position i maps to a rule through values(), matching the ordinal used for
                // setSelection.
                repeatType = RepeatType.values()[i];
                refreshLabels(activity, repeatSpinnerAdapter, nextTimeTextView);
                activity.setDefaultName(buildDescription(activity, repeatType, date));
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
            }
        });

        // Sets the default name for the initial state; each listener repeats this after its own
        // change.
        activity.setDefaultName(buildDescription(activity, repeatType, date));
    }

    /**
     * Rebuilds the five spinner labels, because every label except ONE_TIME includes details
     * derived from date. Then shows the next occurrence from nextExecutionTime, or a dash when
     * none exists.
     */
    private void refreshLabels(@NotNull Context context, @NotNull ArrayAdapter<String> repeatSpinnerAdapter, @NotNull TextView nextTimeTextView) {
        repeatSpinnerAdapter.clear();
        repeatSpinnerAdapter.add(LocalizedText.translate("CalendarRepeatType." + RepeatType.ONE_TIME.name()));
        repeatSpinnerAdapter.add(LocalizedText.translate("CalendarRepeatType." + RepeatType.MONTHLY_WEEKDAY_FROM_BEGIN.name()) + " (" + getWeekdayFromBeginLabel(context) + ")");
        repeatSpinnerAdapter.add(LocalizedText.translate("CalendarRepeatType." + RepeatType.MONTHLY_WEEKDAY_FROM_END.name()) + " (" + getWeekdayFromEndLabel(context) + ")");
        repeatSpinnerAdapter.add(LocalizedText.translate("CalendarRepeatType." + RepeatType.MONTHLY_DAY.name()) + " (" + getMonthlyDayLabel(context) + ")");
        repeatSpinnerAdapter.add(LocalizedText.translate("CalendarRepeatType." + RepeatType.YEARLY.name()) + " (" + getYearlyLabel(context) + ")");

        Long nextExecution = nextExecutionTime();
        if (nextExecution != null) {
            nextTimeTextView.setText(context.getString(R.string.calendar_next_time, DateUtils.formatDateTime(context, nextExecution, android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_SHOW_TIME | android.text.format.DateUtils.FORMAT_SHOW_YEAR | android.text.format.DateUtils.FORMAT_SHOW_WEEKDAY | android.text.format.DateUtils.FORMAT_ABBREV_ALL)));
        } else {
            nextTimeTextView.setText(context.getString(R.string.calendar_next_time, "-"));
        }
    }

    /**
     * Labels the anchor as the n-th weekday from the start of its month, using the same week count
     * as nextExecutionTime. The count always ranges from 1 to 5; any other value would show a
     * question mark.
     */
    private String getWeekdayFromBeginLabel(Context context) {
        // EEEE gives the full weekday name in the default locale.
        String timePart = new SimpleDateFormat("EEEE").format(date);

        Calendar searchDate = Calendar.getInstance();
        searchDate.setTime(date);
        int originalMonth = searchDate.get(Calendar.MONTH);
        int week = 0;

        for (int i = 0; i < 6; i++) {
            searchDate.setTime(date);
            searchDate.add(Calendar.DAY_OF_MONTH, -i * 7);
            if (originalMonth == searchDate.get(Calendar.MONTH)) {
                week = i + 1;
            }
        }

        String literal;
        switch (week) {
            case 1:
                literal = context.getString(R.string.calendar_monthly_weekday_from_begin_1, timePart);
                break;
            case 2:
                literal = context.getString(R.string.calendar_monthly_weekday_from_begin_2, timePart);
                break;
            case 3:
                literal = context.getString(R.string.calendar_monthly_weekday_from_begin_3, timePart);
                break;
            case 4:
                literal = context.getString(R.string.calendar_monthly_weekday_from_begin_4, timePart);
                break;
            case 5:
                literal = context.getString(R.string.calendar_monthly_weekday_from_begin_5, timePart);
                break;
            default:
                literal = "?";
        }
        return literal;
    }

    /**
     * Mirror of the begin label: counts weeks forward to the month end, so week 1 means the last
     * such weekday of the month.
     */
    private String getWeekdayFromEndLabel(Context context) {
        String timePart = new SimpleDateFormat("EEEE").format(date);

        Calendar searchDate = Calendar.getInstance();
        searchDate.setTime(date);
        int originalMonth = searchDate.get(Calendar.MONTH);
        int week = 0;

        for (int i = 0; i < 6; i++) {
            searchDate.setTime(date);
            searchDate.add(Calendar.DAY_OF_MONTH, i * 7);
            if (originalMonth == searchDate.get(Calendar.MONTH)) {
                week = i + 1;
            }
        }

        String literal;
        switch (week) {
            case 1:
                literal = context.getString(R.string.calendar_monthly_weekday_from_end_1, timePart);
                break;
            case 2:
                literal = context.getString(R.string.calendar_monthly_weekday_from_end_2, timePart);
                break;
            case 3:
                literal = context.getString(R.string.calendar_monthly_weekday_from_end_3, timePart);
                break;
            case 4:
                literal = context.getString(R.string.calendar_monthly_weekday_from_end_4, timePart);
                break;
            case 5:
                literal = context.getString(R.string.calendar_monthly_weekday_from_end_5, timePart);
                break;
            default:
                literal = "?";
        }
        return literal;
    }

    /**
     * Shows the anchor's day of month, the day that MONTHLY_DAY repeats on.
     */
    private String getMonthlyDayLabel(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return context.getString(R.string.calendar_monthly_day_description, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Shows the anchor's date, abbreviated and without the time, as the yearly recurrence day.
     */
    private String getYearlyLabel(@NotNull Context context) {
        return context.getString(R.string.calendar_yearly_description, DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
    }
}
