/*
 * Models a flow condition that is true when the trigger time lies inside a daily time window on
 * one of the selected weekdays. The state is the window's start and end hour and minute, plus a
 * seven-element weekday array indexed from Monday. execute reads the triggertime variable and
 * passes it with that state to the static isActiveAt, whose answer goes straight to
 * flow.onConditionEnd. writeXml and readXml persist the state as tagged elements, with one weekday
 * element per selected day. initView fills two time pickers and seven check boxes from an existing
 * condition and keeps the editor's name in step with them, and readView copies the widgets back
 * through the setters.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TimePicker;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.PickerUtils;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TimeRangeCondition extends BaseCondition {

    @NonNls
    private static final Logger logger = Logger.getLogger(TimeRangeCondition.class.getName());

    /**
     * Index 0 is Monday through 6 Sunday, matching the check boxes, the weekday tags and the index
     * computed in isActiveAt. The defaults select Monday to Friday and, with the fields below, a
     * window from 08:00 to 17:00.
     */
    private boolean[] weekdays = new boolean[]{true, true, true, true, true, false, false};
    private int hourFrom = 8;
    private int minuteFrom = 0;
    private int hourTo = 17;
    private int minuteTo = 0;

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        return getDefaultName(context, hourFrom, minuteFrom, hourTo, minuteTo, weekdays);
    }

    /**
     * Takes every value as a parameter so the editor listeners can build a name from widget
     * contents before readView stores them in the fields.
     */
    @NotNull
    private String getDefaultName(@NotNull Context context, int hourFrom, int minuteFrom, int hourTo, int minuteTo, boolean[] weekdays) {
        return context.getResources().getString(
                R.string.condition_time_range_default_name,
                FormatUtils.formatTime(context, hourFrom, minuteFrom),
                FormatUtils.formatTime(context, hourTo, minuteTo),
                FormatUtils.formatWeekdays(context, weekdays)
        );
    }

    @Override
    public void execute(@NotNull Flow flow,
                        FlowExecutionContext flowExecutionContext,
                        @NotNull Connection connection,
                        @NotNull Node node,
                        @NotNull ExecutionContext executionContext) {
        boolean active = isActiveAt(executionContext.getVariables().getLong("triggertime", 0L), weekdays, hourFrom, minuteFrom, hourTo, minuteTo);
        // The window test is the whole condition: its result is passed on as the outcome with no
        // further checks.
        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, active, null, executionContext);
    }

    /**
     * Decides whether timeMillis falls inside the window that contains it, treating
     * DateUtils2.withTimeOfDayMillis as giving the instant at the given time on the day of
     * timeMillis. The weekday checked is the day the window starts on, not the day of timeMillis,
     * which matters for windows that cross midnight. The method is static and uses no instance
     * state, so it can be called with any values.
     */
    static boolean isActiveAt(long timeMillis, boolean[] weekdays, int hourFrom, int minuteFrom, int hourTo, int minuteTo) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(timeMillis));
        int weekday = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar.DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7. Adding 5 and taking mod 7
        // gives Sunday (1 + 5) % 7 = 6, Monday (2 + 5) % 7 = 0 and Saturday (7 + 5) % 7 = 5.
        int index = (weekday + 5) % 7; // index 0 is Monday

        long timeRangeStartMillis = DateUtils2.withTimeOfDayMillis(timeMillis, hourFrom, minuteFrom, 0);

        long timeRangeEndMillis;
        // An end of 00:00 is taken as the end of the day by requesting hour 24. For example, 00:00
        // to 00:00 would otherwise give equal start and end and an empty window, whereas this
        // makes it cover the whole day.
        if (hourTo == 0 && minuteTo == 0) {
            timeRangeEndMillis = DateUtils2.withTimeOfDayMillis(timeMillis, 24, 0, 0);
        } else {
            timeRangeEndMillis = DateUtils2.withTimeOfDayMillis(timeMillis, hourTo, minuteTo, 0);
        }

        // An end before the start marks a window that crosses midnight, so the end moves to the
        // next day: 22:00 to 06:00 becomes today 22:00 to tomorrow 06:00. Equal times other than
        // 00:00, such as 09:00 to 09:00, are not shifted, and no time satisfies the final check.
        if (timeRangeEndMillis < timeRangeStartMillis) {
            timeRangeEndMillis += DateUtils.DAY_IN_MILLIS;
        }

        // A time before today's start can only lie in the window that began the day before, so
        // both ends move back one day and the index moves to the previous weekday, with Monday 0
        // becoming Sunday 6. With 22:00 to 06:00, a Tuesday 03:00 trigger gives Monday 22:00 to
        // Tuesday 06:00; it lies inside, so the result depends on weekdays[0], the Monday flag.
        // With 08:00 to 17:00, a 07:00 trigger falls after the shifted window ended yesterday, so
        // the result is false.
        if (timeMillis < timeRangeStartMillis) {
            timeRangeStartMillis -= DateUtils.DAY_IN_MILLIS;
            timeRangeEndMillis -= DateUtils.DAY_IN_MILLIS;
            index = (index + 6) % 7;
        }

        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "ConditionTimeRange.execute millisFrom = " + LogFormat.formatTimestamp(timeRangeStartMillis));
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "ConditionTimeRange.execute millisTo = " + LogFormat.formatTimestamp(timeRangeEndMillis));
        }
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "ConditionTimeRange.execute timeMillis = " + LogFormat.formatTimestamp(timeMillis));
        }

        // Start is inclusive and end exclusive: with 08:00 to 17:00, a trigger at 08:00 passes and
        // one at 17:00 does not.
        return timeMillis >= timeRangeStartMillis
                && timeMillis < timeRangeEndMillis
                && weekdays[index];
    }

    /**
     * Returns the stored array itself, so changes to it alter this condition.
     */
    public boolean[] getWeekdays() {
        return weekdays;
    }

    /**
     * Stores the reference as given. It needs at least seven entries because isActiveAt, writeXml
     * and initView index it from 0 to 6.
     */
    public void setWeekdays(boolean[] weekdays) {
        this.weekdays = weekdays;
    }

    public int getHourFrom() {
        return hourFrom;
    }

    public void setHourFrom(int hourFrom) {
        this.hourFrom = hourFrom;
    }

    public int getMinuteFrom() {
        return minuteFrom;
    }

    public void setMinuteFrom(int minuteFrom) {
        this.minuteFrom = minuteFrom;
    }

    public int getHourTo() {
        return hourTo;
    }

    public void setHourTo(int hourTo) {
        this.hourTo = hourTo;
    }

    public int getMinuteTo() {
        return minuteTo;
    }

    public void setMinuteTo(int minuteTo) {
        this.minuteTo = minuteTo;
    }

    @Override
    public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
        // Each selected day becomes its own weekday element, Monday to Sunday, using the names
        // readXml recognises. Unselected days write nothing, which is why readXml starts from an
        // all-false array.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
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
        // Written as decimal strings so readXml can restore them with Integer.parseInt.
        serializer.startTag("", "hourFrom").text(String.valueOf(hourFrom)).endTag("", "hourFrom");
        serializer.startTag("", "minuteFrom").text(String.valueOf(minuteFrom)).endTag("", "minuteFrom");
        serializer.startTag("", "hourTo").text(String.valueOf(hourTo)).endTag("", "hourTo");
        serializer.startTag("", "minuteTo").text(String.valueOf(minuteTo)).endTag("", "minuteTo");
    }

    @Override
    public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser parser, @NotNull ImportState state) throws IOException, XmlPullParserException {
        // Resets every day to false first, since a day is selected only when its element appears.
        // The other fields keep their current value when their element is missing.
        weekdays = new boolean[7];
        String currentTag = null;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The latest start tag decides which field the following text event sets.
                    currentTag = parser.getName();
                    break;
                case XmlPullParser.TEXT:
                    String text = parser.getText();
                    if (currentTag != null) {
                        if ("useDefaultName".equals(currentTag)) {
                            useDefaultName = Boolean.parseBoolean(text);
                        } else if ("name".equals(currentTag)) {
                            name = text;
                        } else if ("weekday".equals(currentTag)) {
                            // Only the exact three-letter English names written by writeXml are
                            // recognised; any other text is ignored.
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
                        } else if ("hourFrom".equals(currentTag)) {
                            // Integer.parseInt throws NumberFormatException on text that is not a
                            // plain integer, ending the read with that exception.
                            hourFrom = Integer.parseInt(text);
                        } else if ("minuteFrom".equals(currentTag)) {
                            minuteFrom = Integer.parseInt(text);
                        } else if ("hourTo".equals(currentTag)) {
                            hourTo = Integer.parseInt(text);
                        } else if ("minuteTo".equals(currentTag)) {
                            minuteTo = Integer.parseInt(text);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // Returning at the condition end tag leaves the parser after this condition
                    // instead of reading on to the end of the document.
                    if ("condition".equals(parser.getName())) {
                        return;
                    }
                    // Clearing the tag keeps whitespace text between elements from being parsed as
                    // a value, which for the hour and minute tags would make Integer.parseInt
                    // fail.
                    currentTag = null;
                    break;
            }
            eventType = parser.next();
        }
    }

    @Override
    public void initView(@NotNull final ConditionActivity conditionActivity, @NotNull final ViewGroup containerView, @Nullable Condition condition) {
        LayoutInflater topmostInflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //noinspection ConstantConditions
        topmostInflater.inflate(
                R.layout.condition_time,
                containerView
        );

        final TimePicker fromTimePicker = (TimePicker) containerView.findViewById(R.id.from_time_picker);
        // Follows the device's 12- or 24-hour setting for both pickers.
        fromTimePicker.setIs24HourView(DateFormat.is24HourFormat(conditionActivity));
        PickerUtils.selectAllInTimePicker(fromTimePicker);

        final TimePicker toTimePicker = (TimePicker) containerView.findViewById(R.id.to_time_picker);
        toTimePicker.setIs24HourView(DateFormat.is24HourFormat(conditionActivity));
        PickerUtils.selectAllInTimePicker(toTimePicker);

        final CheckBox monCheckBox = (CheckBox) containerView.findViewById(R.id.mon_check_box);
        final CheckBox tueCheckBox = (CheckBox) containerView.findViewById(R.id.tue_check_box);
        final CheckBox wedCheckBox = (CheckBox) containerView.findViewById(R.id.wed_check_box);
        final CheckBox thuCheckBox = (CheckBox) containerView.findViewById(R.id.thu_check_box);
        final CheckBox friCheckBox = (CheckBox) containerView.findViewById(R.id.fri_check_box);
        final CheckBox satCheckBox = (CheckBox) containerView.findViewById(R.id.sat_check_box);
        final CheckBox sunCheckBox = (CheckBox) containerView.findViewById(R.id.sun_check_box);

        // Without an existing TimeRangeCondition nothing is set here, so the widgets keep their
        // initial layout state and this class's field defaults are not shown.
        if (condition instanceof TimeRangeCondition) {
            TimeRangeCondition timeCondition = (TimeRangeCondition) condition;
            monCheckBox.setChecked(timeCondition.getWeekdays()[0]);
            tueCheckBox.setChecked(timeCondition.getWeekdays()[1]);
            wedCheckBox.setChecked(timeCondition.getWeekdays()[2]);
            thuCheckBox.setChecked(timeCondition.getWeekdays()[3]);
            friCheckBox.setChecked(timeCondition.getWeekdays()[4]);
            satCheckBox.setChecked(timeCondition.getWeekdays()[5]);
            sunCheckBox.setChecked(timeCondition.getWeekdays()[6]);
            fromTimePicker.setCurrentHour(timeCondition.getHourFrom());
            fromTimePicker.setCurrentMinute(timeCondition.getMinuteFrom());
            toTimePicker.setCurrentHour(timeCondition.getHourTo());
            toTimePicker.setCurrentMinute(timeCondition.getMinuteTo());
        }

        // Rebuilds the weekday array from all seven boxes and reads all four picker values, so the
        // name reflects the whole editor rather than just the widget that changed. The time
        // listener below does the same for picker changes.
        CompoundButton.OnCheckedChangeListener weekdayListener = new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};

                //noinspection ConstantConditions
                conditionActivity.setConditionName(getDefaultName(conditionActivity,
                        fromTimePicker.getCurrentHour(),
                        fromTimePicker.getCurrentMinute(),
                        toTimePicker.getCurrentHour(),
                        toTimePicker.getCurrentMinute(),
                        weekdays));
            }

        };

        TimePicker.OnTimeChangedListener timeListener = new TimePicker.OnTimeChangedListener() {

            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};

                //noinspection ConstantConditions
                conditionActivity.setConditionName(getDefaultName(conditionActivity,
                        fromTimePicker.getCurrentHour(),
                        fromTimePicker.getCurrentMinute(),
                        toTimePicker.getCurrentHour(),
                        toTimePicker.getCurrentMinute(),
                        weekdays));
            }
        };

        // One listener instance serves all seven boxes because it ignores which box changed.
        monCheckBox.setOnCheckedChangeListener(weekdayListener);
        tueCheckBox.setOnCheckedChangeListener(weekdayListener);
        wedCheckBox.setOnCheckedChangeListener(weekdayListener);
        thuCheckBox.setOnCheckedChangeListener(weekdayListener);
        friCheckBox.setOnCheckedChangeListener(weekdayListener);
        satCheckBox.setOnCheckedChangeListener(weekdayListener);
        sunCheckBox.setOnCheckedChangeListener(weekdayListener);

        fromTimePicker.setOnTimeChangedListener(timeListener);
        toTimePicker.setOnTimeChangedListener(timeListener);

        // Computes the initial name explicitly, since the widget values were set before the
        // listeners were attached and so triggered no update.
        boolean[] weekdays = new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()};

        //noinspection ConstantConditions
        conditionActivity.setConditionName(
                getDefaultName(conditionActivity,
                        fromTimePicker.getCurrentHour(),
                        fromTimePicker.getCurrentMinute(),
                        toTimePicker.getCurrentHour(),
                        toTimePicker.getCurrentMinute(),
                        weekdays));

    }

    @Override
    public void readView(@NotNull ViewGroup containerView) {
        CheckBox monCheckBox = (CheckBox) containerView.findViewById(R.id.mon_check_box);
        CheckBox tueCheckBox = (CheckBox) containerView.findViewById(R.id.tue_check_box);
        CheckBox wedCheckBox = (CheckBox) containerView.findViewById(R.id.wed_check_box);
        CheckBox thuCheckBox = (CheckBox) containerView.findViewById(R.id.thu_check_box);
        CheckBox friCheckBox = (CheckBox) containerView.findViewById(R.id.fri_check_box);
        CheckBox satCheckBox = (CheckBox) containerView.findViewById(R.id.sat_check_box);
        CheckBox sunCheckBox = (CheckBox) containerView.findViewById(R.id.sun_check_box);

        // Box order must match the Monday-first index used by isActiveAt and the weekday tags.
        setWeekdays(new boolean[]{monCheckBox.isChecked(), tueCheckBox.isChecked(), wedCheckBox.isChecked(), thuCheckBox.isChecked(), friCheckBox.isChecked(), satCheckBox.isChecked(), sunCheckBox.isChecked()});

        TimePicker fromTimePicker = (TimePicker) containerView.findViewById(R.id.from_time_picker);
        // Focus is cleared so that an entry still being edited in the picker is committed before
        // its hour and minute are read.
        fromTimePicker.clearFocus();
        setHourFrom(fromTimePicker.getCurrentHour());
        setMinuteFrom(fromTimePicker.getCurrentMinute());
        TimePicker toTimePicker = (TimePicker) containerView.findViewById(R.id.to_time_picker);
        toTimePicker.clearFocus();
        setHourTo(toTimePicker.getCurrentHour());
        setMinuteTo(toTimePicker.getCurrentMinute());
    }

}
