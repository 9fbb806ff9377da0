/*
 * Dialog for viewing and editing one variable's value as a string, number, boolean or date and
 * time. A spinner chooses the type, and its listener shows only the matching input section, at
 * positions 0 to 3 in that order. setValue picks the type from a value and fills the matching
 * inputs, and getValue reads back from whichever section the spinner has selected. The dialog
 * attaches no handlers to its buttons, so the caller wires behaviour through getOkButton and
 * getCancelButton.
 */
package ch.talnofen.pgam.androidautomagic;

import android.app.Dialog;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;

import ch.talnofen.pgam.androidautomagic.script.function.Values;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;
import ch.talnofen.pgam.androidautomagic.util.PickerUtils;

import org.jetbrains.annotations.Nullable;

class ChangeVariableValueDialog extends Dialog {

    private Spinner typeSpinner;

    /**
     * Each type has a layout that the spinner toggles, plus the input widgets inside it; the
     * layouts are package-visible while the inputs are private.
     */
    LinearLayout stringLayout;
    private EditText stringEdit;
    LinearLayout numberLayout;
    private EditText numberEdit;
    LinearLayout booleanLayout;
    private RadioButton trueRadio;
    private RadioButton falseRadio;
    LinearLayout dateLayout;
    private DatePicker datePicker;
    private TimePicker timePicker;

    private Button okButton;
    private Button cancelButton;

    public ChangeVariableValueDialog(Context context, String variableName) {
        super(context);
        setContentView(R.layout.change_variable_value_dialog);
        setTitle(context.getString(R.string.variable_value_title, variableName));

        typeSpinner = (Spinner) findViewById(R.id.type_spinner);
        // The order of these labels fixes the positions that onItemSelected, setValue and getValue
        // compare against: 0 string, 1 number, 2 boolean, 3 date.
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item,
                new String[]{"String", "Number", "Boolean", "Date"});
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressWarnings({"unchecked"})
            @Override
            public void onItemSelected(AdapterView parent, View view, int position, long id) {
                // Hides all four sections first, so exactly one is visible after any selection
                // from 0 to 3.
                stringLayout.setVisibility(View.GONE);
                numberLayout.setVisibility(View.GONE);
                booleanLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                if (position == 0) {
                    stringLayout.setVisibility(View.VISIBLE);
                } else if (position == 1) {
                    numberLayout.setVisibility(View.VISIBLE);
                } else if (position == 2) {
                    booleanLayout.setVisibility(View.VISIBLE);
                } else if (position == 3) {
                    dateLayout.setVisibility(View.VISIBLE);
                }
            }

            @SuppressWarnings({"unchecked"})
            @Override
            public void onNothingSelected(AdapterView parent) { }
        });

        stringLayout = (LinearLayout) findViewById(R.id.type_string_linear_layout);
        stringEdit = (EditText) findViewById(R.id.string_edit_text);

        numberLayout = (LinearLayout) findViewById(R.id.type_number_linear_layout);
        numberEdit = (EditText) findViewById(R.id.number_edit_text);

        booleanLayout = (LinearLayout) findViewById(R.id.type_boolean_linear_layout);
        trueRadio = (RadioButton) findViewById(R.id.true_radio_button);
        falseRadio = (RadioButton) findViewById(R.id.false_radio_button);

        dateLayout = (LinearLayout) findViewById(R.id.type_date_linear_layout);
        datePicker = (DatePicker) findViewById(R.id.date_picker);
        timePicker = (TimePicker) findViewById(R.id.time_picker);

        PickerUtils.selectAllInDatePicker(datePicker);
        PickerUtils.selectAllInTimePicker(timePicker);

        // Makes the time picker follow the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(context));

        okButton = (Button) findViewById(R.id.ok_button);
        cancelButton = (Button) findViewById(R.id.cancel_button);
    }

    public Button getOkButton() {
        return okButton;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public void setValue(@Nullable Object value) {
        // Numbers that look like recent timestamps are shown as a date, other numbers as a number,
        // booleans as radio buttons, and anything else, null included, as text.
        if (Values.isNumeric(value)) {
            if (DebugActivity.isRecentTimestamp(value)) {
                // Visibility is also set directly here rather than left to the selection listener
                // alone.
                typeSpinner.setSelection(3);
                stringLayout.setVisibility(View.GONE);
                numberLayout.setVisibility(View.GONE);
                booleanLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.VISIBLE);

                try {
                    long time = Values.toLong(value);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(time));
                    // Calendar and DatePicker both count months from zero, so the month passes
                    // through unchanged; seconds are dropped because the pickers only show hours
                    // and minutes.
                    datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                } catch (Exception ex) {
                    if (GlobalVariablesActivity.log.isLoggable(Level.SEVERE)) {
                        GlobalVariablesActivity.log.log(Level.SEVERE, "Could not convert value to date: " + value, ex);
                    }
                }
            } else {
                typeSpinner.setSelection(1);
                stringLayout.setVisibility(View.GONE);
                numberLayout.setVisibility(View.VISIBLE);
                booleanLayout.setVisibility(View.GONE);
                dateLayout.setVisibility(View.GONE);
                try {
                    // The converted number is shown through String.valueOf, so the text is
                    // whatever that number type's toString produces.
                    numberEdit.setText(String.valueOf(Values.toNumber(value)));
                } catch (Exception ex) {
                    if (GlobalVariablesActivity.log.isLoggable(Level.SEVERE)) {
                        GlobalVariablesActivity.log.log(Level.SEVERE, "Could not convert value to number: " + value, ex);
                    }
                }
            }
        } else if (value instanceof Boolean) {
            typeSpinner.setSelection(2);
            stringLayout.setVisibility(View.GONE);
            numberLayout.setVisibility(View.GONE);
            booleanLayout.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.GONE);
            // Only Boolean.TRUE checks the true radio; the other Boolean value checks the false
            // radio.
            if (Boolean.TRUE.equals(value)) {
                trueRadio.setChecked(true);
            } else {
                falseRadio.setChecked(true);
            }
        } else {
            typeSpinner.setSelection(0);
            stringLayout.setVisibility(View.VISIBLE);
            numberLayout.setVisibility(View.GONE);
            booleanLayout.setVisibility(View.GONE);
            dateLayout.setVisibility(View.GONE);
            // Null becomes an empty field rather than the text "null".
            stringEdit.setText(value == null ? "" : String.valueOf(value));
        }
    }

    @Nullable
    public Object getValue() {
        if (typeSpinner.getSelectedItemPosition() == 1) {
            // Blank or whitespace-only input yields null, not zero.
            if (numberEdit.getText().toString().trim().length() == 0) {
                return null;
            } else {
                try {
                    return Values.toNumber(numberEdit.getText());
                } catch (Exception ex) {
                    if (GlobalVariablesActivity.log.isLoggable(Level.SEVERE)) {
                        GlobalVariablesActivity.log.log(Level.SEVERE, "Could not convert value to number: " + numberEdit.getText(), ex);
                    }
                    // Text that toNumber rejects, such as "abc" if it throws on that input, is
                    // logged and returned as 0L instead of failing.
                    return 0L;
                }
            }
        } else if (typeSpinner.getSelectedItemPosition() == 2) {
            // Returns whether the true radio is checked, so with neither radio checked the result
            // is false.
            return trueRadio.isChecked();
        } else if (typeSpinner.getSelectedItemPosition() == 3) {
            // DatePicker months count from zero, so one is added before the call; seconds and
            // milliseconds are zero, and the result's getTime() is returned.
            return DateUtils2.createDateTime(datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0, 0).getTime();
        } else {
            // Text is returned as typed, without trimming.
            return stringEdit.getText().toString();
        }
    }

}
