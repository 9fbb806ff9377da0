/*
 * Formats values as strings for display. It covers HTML-highlighted text, times and dates through
 * Android DateUtils with the given Context, comma-separated weekday names from string resources,
 * and byte sizes scaled to kB, MB or GB. Every method is static and keeps no state.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import ch.talnofen.pgam.androidautomagic.R;

import java.text.DecimalFormat;

import org.jetbrains.annotations.NotNull;

/** A util class to format stuff */
public class FormatUtils {

    /**
     * Highlights the given string using html color tags
     * @param text the text
     * @param condition false for gray, true for green
     * @return a highlighted text
     */
    @NotNull
    public static String highlight(String text, boolean condition) {
        // The text is HTML-escaped first, so its own < and & show as text, and the <br/> tags
        // added afterwards stay markup; true gives green, false gives gray.
        return "<font color=\"" + (condition ? "#00FF00" : "#888888") + "\">"
               + TextUtils.htmlEncode(text).replace("\n", "<br/>") + "</font>";
    }

    @NotNull
    public static String formatTime(@NotNull Context context, int hourOfDay, int minute) {
        // Combines hourOfDay and minute with the current time through DateUtils2, and
        // FORMAT_SHOW_TIME then prints only the time part of the result.
        long time = DateUtils2.withTimeOfDayMillis(System.currentTimeMillis(), hourOfDay, minute, 0);
        return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME);
    }

    @NotNull
    public static String formatTime(@NotNull Context context, long millis) {
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_TIME);
    }

    @NotNull
    public static String formatDateTime(@NotNull Context context, long millis) {
        // Together the flags give a date with year and abbreviated month, followed by the time.
        int flags = DateUtils.FORMAT_SHOW_DATE;
        flags |= DateUtils.FORMAT_SHOW_TIME;
        flags |= DateUtils.FORMAT_SHOW_YEAR;
        flags |= DateUtils.FORMAT_ABBREV_MONTH;
        return DateUtils.formatDateTime(context, millis, flags);
    }

    @NotNull
    public static String formatDate(@NotNull Context context, long millis, boolean showYear) {
        return (showYear
                ? DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR)
                : DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE));
    }

    /**
     * weekdays needs at least seven entries, index 0 for Monday through index 6 for Sunday; a
     * shorter array throws ArrayIndexOutOfBoundsException.
     */
    public static String formatWeekdays(@NotNull Context context, boolean[] weekdays) {
        StringBuilder b = new StringBuilder(32);
        if (weekdays[0]) {
            b.append(context.getString(R.string.mon)).append(',');
        }
        if (weekdays[1]) {
            b.append(context.getString(R.string.tue)).append(',');
        }
        if (weekdays[2]) {
            b.append(context.getString(R.string.wed)).append(',');
        }
        if (weekdays[3]) {
            b.append(context.getString(R.string.thu)).append(',');
        }
        if (weekdays[4]) {
            b.append(context.getString(R.string.fri)).append(',');
        }
        if (weekdays[5]) {
            b.append(context.getString(R.string.sat)).append(',');
        }
        if (weekdays[6]) {
            b.append(context.getString(R.string.sun)).append(',');
        }
        // Removes the trailing comma; if no day is set the result is empty. For example, only
        // indices 0 and 2 set gives the mon and wed resource texts joined by one comma.
        if (b.length() > 0) {
            b.delete(b.length() - 1, b.length());
        }
        return b.toString();
    }

    @NotNull
    public static String formatSize(long size) {
        String suffix = null;
        double value = size;

        long MB = 1024L * 1024L;
        long GB = 1024L * MB;

        // The comparisons are strict, so exactly 1024 bytes stays "1024 bytes" and exactly 1048576
        // bytes falls to the kB branch as "1024 kB".
        if (size > GB) {
            value = (double) size / GB;
            suffix = " GB";
        } else if (size > MB) {
            value = (double) size / MB;
            suffix = " MB";
        } else if (size > 1024L) {
            value = (double) size / 1024L;
            suffix = " kB";
        }

        if (suffix != null) {
            // The pattern "0.#" keeps at most one decimal and uses the default locale's separator:
            // 1536 gives "1.5 kB" and 2048 gives "2 kB".
            return new DecimalFormat("0.#").format(value) + suffix;
        }
        return size + " bytes";
    }
}
