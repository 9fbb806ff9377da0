/*
 * Makes the number fields inside time and date pickers select all of their text when they gain
 * focus. The dialog variants read the picker out of a private field by reflection, then pass it to
 * the same recursive walk of the view tree that the picker variants use. Any exception, from
 * reflection or from the walk, is caught and logged at FINE, which can leave a picker unchanged or
 * only partly changed.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class PickerUtils {
    @NonNls
    private static final Logger logger = Logger.getLogger(PickerUtils.class.getName());

    private PickerUtils() {
    }

    public static void selectAllInTimePicker(TimePicker timePicker) {
        try {
            selectAllInGroup((ViewGroup) timePicker);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not update time picker", e);
            }
        }
    }

    /**
     * Depth-first walk. A child whose class is exactly android.widget.NumberPicker has its direct
     * EditText children set to select all on focus, and any other ViewGroup is searched
     * recursively. Because the match is on the class name string, a subclass of NumberPicker is
     * not treated as one and is recursed into instead.
     */
    private static void selectAllInGroup(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = viewGroup.getChildAt(i);

            if (v.getClass().getName().equals("android.widget.NumberPicker")) {
                ViewGroup v1 = (ViewGroup) v;
                int childCount1 = v1.getChildCount();
                for (int j = 0; j < childCount1; j++) {
                    View v2 = v1.getChildAt(j);

                    if (v2 instanceof EditText) {
                        ((EditText) v2).setSelectAllOnFocus(true);
                    }
                }
            } else if (v instanceof ViewGroup) {
                selectAllInGroup((ViewGroup) v);
            }
        }
    }

    public static void selectAllInDatePicker(DatePicker datePicker) {
        try {
            selectAllInGroup((ViewGroup) datePicker);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not update date picker", e);
            }
        }
    }

    public static void selectAllInTimePickerDialog(TimePickerDialog timePickerDialog) {
        try {
            // getDeclaredField searches only the dialog's runtime class, so a subclass, or a
            // platform without this field, throws NoSuchFieldException, which the catch below
            // handles.
            Field f = timePickerDialog.getClass().getDeclaredField("mTimePicker");
            // The field is private, so it must be made accessible before it can be read.
            f.setAccessible(true);
            Object o = f.get(timePickerDialog);
            // A null value, or a value of any other type, is skipped without logging.
            if (o instanceof TimePicker) {
                selectAllInTimePicker((TimePicker) o);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not access time picker", e);
            }
        }
    }

    public static void selectAllInDatePickerDialog(DatePickerDialog datePickerDialog) {
        try {
            Field f = datePickerDialog.getClass().getDeclaredField("mDatePicker");
            f.setAccessible(true);
            Object o = f.get(datePickerDialog);
            if (o instanceof DatePicker) {
                selectAllInDatePicker((DatePicker) o);
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Could not access date picker", e);
            }
        }
    }
}
