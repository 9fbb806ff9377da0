/*
 * Parses compact duration text such as "1h 30m" into milliseconds and formats milliseconds back
 * into that form. Parsing strips whitespace, splits the rest into alternating number and unit
 * runs, and sums each number times its unit. A trailing number with no unit counts as
 * milliseconds. Each instance holds one value, set through setDuration or setMillis.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Duration {
  private static long parseDuration(@NotNull String durationString) {
    // Whitespace is removed everywhere, so "1 h 3 0 m" equals "1h30m". After that, only a leading
    // minus marks a negative value.
    String strippedString = durationString.replaceAll("\\s", "");

    boolean negative = false;
    if (strippedString.startsWith("-")) {
      negative = true;
      strippedString = strippedString.substring(1);
    }

    List<String> components = new ArrayList<String>();

    StringBuilder currentComponent = new StringBuilder(10);
    // currentType 1 collects digits and dots, and 2 collects unit letters; a change of type closes
    // the current run. "1h30m" yields ["1","h","30","m"], and a string that starts with a unit
    // yields a leading empty run.
    int currentType = 1;
    char[] c = strippedString.toCharArray();

    int i = 0;
    int end = c.length;
    for (; i < end; i++) {
      char cc = c[i];
      if (Character.isDigit(cc) || cc == '.') {
        if (currentType == 1) {
          currentComponent.append(cc);
        }
        else {
          components.add(currentComponent.toString());
          currentComponent.setLength(0);
          currentComponent.append(cc);
          currentType = 1;
        }
      }
      else if (cc == 'd' || cc == 'h' || cc == 'm' || cc == 's') {
        if (currentType == 2) {
          currentComponent.append(cc);
        }
        else {
          components.add(currentComponent.toString());
          currentComponent.setLength(0);
          currentComponent.append(cc);
          currentType = 2;
        }
      }
      else {
        // Any other character, including a second minus, rejects the whole string.
        throw new IllegalArgumentException("illegal duration string '" + durationString + "' at " + strippedString + "[" + i + "]");
      }
    }
    components.add(currentComponent.toString());

    long durationMillis = 0;

    try {
      String num = "";
      boolean fromUnit = false;
      // num holds the previous run, so each unit multiplies the number before it. For "1h30m" this
      // gives 3600000 + 1800000 = 5400000. An unknown unit run such as "hm" clears fromUnit, and
      // parsing it as a number then fails.
      for (String component : components) {
        if ("d".equals(component)) {
          // The compound += casts each product to long, so fractional milliseconds are truncated
          // term by term.
          durationMillis += Double.parseDouble(num) * 86400 * 1000;
          fromUnit = true;
        }
        else if ("h".equals(component)) {
          durationMillis += Double.parseDouble(num) * 60 * 60 * 1000;
          fromUnit = true;
        }
        else if ("m".equals(component)) {
          durationMillis += Double.parseDouble(num) * 60 * 1000;
          fromUnit = true;
        }
        else if ("s".equals(component)) {
          durationMillis += Double.parseDouble(num) * 1000;
          fromUnit = true;
        }
        else if ("ms".equals(component)) {
          durationMillis += Double.parseDouble(num);
          fromUnit = true;
        }
        else {
          fromUnit = false;
        }

        num = component;
      }
      // A final run that is not a unit is added as plain milliseconds, so "2s500" gives 2500.
      if (!fromUnit) {
        durationMillis += Double.parseDouble(num);
      }

    }
    catch (NumberFormatException e) {
      // Unit runs with no number before them ("h5") and malformed numbers ("1..2s") fail here.
      throw new IllegalArgumentException("illegal duration string '" + durationString + "'", e);
    }

    return negative ? -durationMillis : durationMillis;
  }

  public static @NotNull String format(long millis) {
    return format(millis, true, true);
  }

  /**
   * Splits the value into days, hours, minutes, seconds and milliseconds, printing only the
   * non-zero parts. For example, 90061001 gives "1d 1h 1m 1s 1ms". Without milliseconds, values
   * under one second return "0s".
   */
  public static @NotNull String format(long millis, boolean withSeconds, boolean withMillis) {
    if (millis == 0 || (!withMillis && Math.abs(millis) < 1000)) {
      return "0s";
    }

    boolean negative = false;
    if (millis < 0) {
      negative = true;
      millis = -millis;
    }

    StringBuilder sb = new StringBuilder(40);

    long days = millis / (24 * 60 * 60 * 1000);
    long dtd = 24 * 60 * 60 * days * 1000;
    millis = millis - dtd;
    long hours = millis / (60 * 60 * 1000);
    long dh = 60 * 60 * hours * 1000;
    millis = millis - dh;
    long minutes = millis / (60 * 1000);
    long dm = 60 * minutes * 1000;
    millis = millis - dm;
    long seconds = millis / (1000);
    long ds = 1000 * seconds;
    millis = millis - ds;

    if (days > 0) {
      sb.append(days).append("d ");
    }
    if (hours > 0) {
      sb.append(hours).append("h ");
    }
    if (minutes > 0) {
      sb.append(minutes).append("m ");
    }
    if (withSeconds && seconds > 0) {
      sb.append(seconds).append("s ");
    }
    if (withMillis && millis > 0) {
      sb.append(millis).append("ms");
    }

    if (negative) {
      return "-" + sb.toString().trim();
    }
    else {
      return sb.toString().trim();
    }
  }

  private long millis;
  private @Nullable String text;

  public Duration(@NotNull String durationString) {
    setDuration(durationString);
  }

  public long getMillis() {
    return millis;
  }

  public void setMillis(long millis) {
    this.millis = millis;
    this.text = null;
  }

  public void setDuration(@NotNull String durationString) {
    long millis = parseDuration(durationString);
    setMillis(millis);
  }

  @Override
  public @NotNull String toString() {
    return "Duration{" +
           "duration=" + millis +
           '}';
  }
}
