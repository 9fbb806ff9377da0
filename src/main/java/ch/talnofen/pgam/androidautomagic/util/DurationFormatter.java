/*
 * Formats a count of seconds as hours, either as "h:mm" with the leftover seconds dropped or as a
 * decimal number of hours. Both methods return a fixed string for zero.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class DurationFormatter {

  private static @NonNls
  @NotNull final Logger LOGGER = Logger.getLogger(DurationFormatter.class.getName());
  private static int MAX_ITEMS = 20*13;
  private static int MIN_ITEMS = 20;

  private static int RETRY_LIMIT = 5;
  private static int SECONDS_PER_DAY = 60*60*24;

  private int seconds;

  public static String formatHoursMinutes(int seconds) {
    if (seconds == 0) {
      return "0";
    }

    // 3900 seconds gives hours 1 and minutes 5, shown as "1:05" because minutes below 10 are
    // zero-padded.
    int hours = seconds / 3600;
    int secondHours = hours * 3600;
    int minutes = (seconds - secondHours) / 60;
    int secondMinutes = minutes * 60;
    int secondSeconds = seconds - secondHours - secondMinutes;

    return (hours)+":"+(minutes < 10 ? "0" + minutes : String.valueOf(minutes));
  }

  public static String formatHours(int seconds) {
    if (seconds == 0) {
      return "0.0";
    }

    // Divides by 3600.0 to keep the fraction, so 5400 gives "1.5".
    double hours = seconds / 3600.0;

    return String.valueOf(hours);
  }

  public @Override
  @NotNull
  String toString() {
    return "Duration{" +
           "duration=" + seconds +
           '}';
  }
}
