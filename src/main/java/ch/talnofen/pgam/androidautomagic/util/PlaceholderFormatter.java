/*
 * Expands brace placeholders in a text. It scans for top-level {...} groups and splits each group
 * into an expression, an optional type keyword and an optional format argument. The expression is
 * read as a context variable or evaluated, and the value is rendered by type: date, number,
 * location, list, or plain text. Locations can appear as decimal degrees, Swiss grid numbers,
 * microdegrees or a geocoded address, and a separate helper gathers global variable names from the
 * service's variables and triggers.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.trigger.GlobalVariableTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.script.function.Values;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceholderFormatter
{
  @NonNls
  private final static Logger logger = Logger.getLogger(PlaceholderFormatter.class.getName());
  /**
   * Matches the first comma that is followed by a type keyword, so commas inside the expression
   * that precede no keyword stay part of the name; for example "{a,b, numberformat, #.00}" splits
   * before "numberformat".
   */
  public static Pattern formatPattern = Pattern.compile(",\\s*(dateformat|numberformat|locationformat|listformat|filelistformat)");

  private PlaceholderFormatter()
  {
  }

  /**
   * Returns true if the given String contains an opening and a closing brace.
   *
   * @param text the text
   * @return true if the String contains placeholders
   */
  public static boolean hasPlaceholders(String text)
  {
    // Only checks that both characters occur somewhere in any order, so "}{" returns true even
    // though format finds no placeholder in it.
    return text.indexOf('{') != -1 && text.indexOf('}') != -1;
  }

  public static String format(ExecutionContext executionContext, @NotNull String value)
  {
    StringBuilder result = new StringBuilder(value.length() * 2);
    StringBuilder currentPlaceholderValue = new StringBuilder(10);
    int doubleBraceState = 0;
    for (char ch : value.toCharArray())
    {
      if (ch == '{')
      {
        if (doubleBraceState > 0)
        {
          // Only the outermost braces are dropped and inner ones are kept; for "a{b{c}}d" the
          // result gets "a", then formatPlaceholder receives "b{c}" when the depth returns to 0,
          // then "d" is appended.
          currentPlaceholderValue.append(ch);
        }
        doubleBraceState++;
      }
      else if (ch == '}' && doubleBraceState > 0)
      {
        doubleBraceState--;
        if (doubleBraceState > 0)
        {
          currentPlaceholderValue.append(ch);
        }
        else if (doubleBraceState == 0)
        {
          String placeholderValue = currentPlaceholderValue.toString();
          currentPlaceholderValue.setLength(0);
          formatPlaceholder(executionContext, result, placeholderValue);
        }
      }
      else if (doubleBraceState > 0)
      {
        currentPlaceholderValue.append(ch);
      }
      else
      {
        // Text outside placeholders and a closing brace with no open one are copied unchanged.
        result.append(ch);
      }
    }
    // Text of a placeholder still open at the end of the input is never appended to the result.
    return result.toString();
  }

  private static void formatPlaceholder(ExecutionContext executionContext, StringBuilder result, String placeholderValue)
  {
    String name;
    String type;
    String format;

    Matcher matcher = formatPattern.matcher(placeholderValue);
    final int start;
    if (matcher.find())
    {
      start = matcher.start();
    }
    else
    {
      start = -1;
    }

    // For "{d, dateformat, yyyy-MM-dd}" the name is "d", the type "dateformat" and the format
    // "yyyy-MM-dd"; with no keyword the whole trimmed text is the name and type and format stay
    // empty.
    if (start != -1)
    {
      name = placeholderValue.substring(0, start).trim();
      // The search starts after the matched comma, so it finds the comma after the keyword; the
      // format argument takes the rest and may itself contain commas.
      final int secondCommaIndex = placeholderValue.indexOf(',', start + 1);
      if (secondCommaIndex != -1)
      {
        type = placeholderValue.substring(start + 1, secondCommaIndex).trim();
        format = placeholderValue.substring(secondCommaIndex + 1).trim();
      }
      else
      {
        type = placeholderValue.substring(start + 1).trim();
        format = "";
      }
    }
    else
    {
      name = placeholderValue.trim();
      type = "";
      format = "";
    }

    Object variableValue;
    // Plain identifiers are read from the context variables without evaluation; anything else goes
    // through Values.evaluate.
    if (isIdentifier(name))
    {
      variableValue = executionContext.getVariables().get(name);
    }
    else
    {
      try
      {
        variableValue = Values.evaluate(name, executionContext);
      }
      catch (Exception e)
      {
        if (logger.isLoggable(Level.WARNING))
        {
          logger.log(Level.WARNING, "Could not evaluate '" + name + "'.", e);
        }
        // A failed evaluation is logged and shown as the literal text {error}, which the chosen
        // type then renders as plain text, instead of aborting the whole format.
        variableValue = "{error}";
      }
    }

    // The service is passed as the Android Context that the geocoder needs.
    final String formattedValue = formatValue(executionContext.getActionManagerService(), type, format, variableValue);
    result.append(formattedValue);
  }

  /**
   * Follows Java identifier rules: "a1" and "_x" pass, while "1a", "a.b" and the empty string fail
   * and are evaluated instead.
   */
  public static boolean isIdentifier(@NotNull String name)
  {
    if (name.length() == 0)
    {
      return false;
    }
    char[] chars = name.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      if ((i == 0 && !Character.isJavaIdentifierStart(chars[i])) || (i > 0 && !Character.isJavaIdentifierPart(chars[i])))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Picks the rendering from the type keyword; an unparseable value or an invalid pattern falls
   * back to String.valueOf(value) rather than throwing.
   */
  @Nullable
  private static String formatValue(@NotNull Context context, @NonNls String type, @NonNls @NotNull String format, @NonNls @Nullable Object value)
  {
    String formattedValue;
    if ("dateformat".equals(type))
    {
      if (value instanceof Date)
      {
        try
        {
          formattedValue = new SimpleDateFormat(format).format((Date) value);
        }
        catch (IllegalArgumentException e)
        {
          if (logger.isLoggable(Level.WARNING))
          {
            logger.log(Level.WARNING, "Format pattern is not valid: " + format, e);
          }
          formattedValue = String.valueOf(value);
        }
      }
      else if (value instanceof Long)
      {
        try
        {
          formattedValue = new SimpleDateFormat(format).format(new Date((Long) value));
        }
        catch (IllegalArgumentException e)
        {
          if (logger.isLoggable(Level.WARNING))
          {
            logger.log(Level.WARNING, "Format pattern is not valid: " + format, e);
          }
          formattedValue = String.valueOf(value);
        }
      }
      else
      {
        // try to parse it as a long
        try
        {
          // A string of epoch milliseconds such as "0" formats as the epoch instant; non-numeric
          // text, including null turned into "null", is shown unchanged.
          long time = Long.parseLong(String.valueOf(value));
          try
          {
            formattedValue = new SimpleDateFormat(format).format(new Date(time));
          }
          catch (IllegalArgumentException e)
          {
            if (logger.isLoggable(Level.WARNING))
            {
              logger.log(Level.WARNING, "Format pattern is not valid: " + format, e);
            }
            formattedValue = String.valueOf(value);
          }
        }
        catch (Exception e)
        {
          formattedValue = String.valueOf(value);
        }
      }
    }
    else if ("numberformat".equals(type))
    {
      if (value instanceof Number)
      {
        try
        {
          formattedValue = new DecimalFormat(format).format(value);
        }
        catch (IllegalArgumentException e)
        {
          if (logger.isLoggable(Level.WARNING))
          {
            logger.log(Level.WARNING, "Format pattern is not valid: " + format, e);
          }
          formattedValue = String.valueOf(value);
        }
      }
      else
      {
        try
        {
          // Numeric strings such as "3.5" are parsed to double first; text such as "abc" throws
          // NumberFormatException and is shown as it is.
          double d = Double.parseDouble(String.valueOf(value));
          try
          {
            formattedValue = new DecimalFormat(format).format(d);
          }
          catch (IllegalArgumentException e)
          {
            if (logger.isLoggable(Level.WARNING))
            {
              logger.log(Level.WARNING, "Format pattern is not valid: " + format, e);
            }
            formattedValue = String.valueOf(value);
          }
        }
        catch (NumberFormatException e)
        {
          formattedValue = String.valueOf(value);
        }
      }
    }
    else if ("locationformat".equals(type))
    {
      if (value instanceof Location)
      {
        final Location location = (Location) value;
        // "decimal", "swiss" and "microdegrees" are fixed keywords; any other format, including
        // empty, asks for an address and is passed on, where "multiline" changes the line
        // separator.
        if (format.equals("decimal"))
        {
          formattedValue = formatDecimal(location);
        }
        else if (format.equals("swiss"))
        {
          formattedValue = formatSwiss(location);
        }
        else if (format.equals("microdegrees"))
        {
          formattedValue = formatMicrodegrees(location);
        }
        else // look up the address
        {
          try
          {
            // Requests at most one result; an empty result or an IOException falls back to decimal
            // degrees.
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty())
            {
              formattedValue = formatAddress(addresses.get(0), format);
            }
            else
            {
              formattedValue = formatDecimal(location);
            }
          }
          catch (IOException e)
          {
            if (logger.isLoggable(Level.FINE))
            {
              logger.log(Level.FINE, "Could not format location '" + location + "' " + e.getMessage());
            }
            formattedValue = formatDecimal(location);
          }
        }
      }
      else
      {
        formattedValue = String.valueOf(value);
      }
    }
    else if ("listformat".equals(type) || "filelistformat".equals(type))
    {
      // Only ArrayList values are joined, and any format other than "comma", including empty,
      // joins with newlines; other collection types are shown through String.valueOf.
      if (value instanceof ArrayList)
      {
        String listSeparator;
        if ("comma".equals(format))
        {
          listSeparator = ",";
        }
        else
        {
          listSeparator = "\n";
        }

        ArrayList arrayListValue = (ArrayList) value;

        ArrayList<String> list = new ArrayList<String>();
        for (Object element : arrayListValue)
        {
          if (element instanceof File)
          {
            // Files become absolute paths in both list types, so listformat and filelistformat
            // give identical output.
            list.add(((File) element).getAbsolutePath());
          }
          else
          {
            list.add(String.valueOf(element));
          }
        }

        formattedValue = CsvUtils.joinWithSeparator(list, listSeparator);
      }
      else if (value == null)
      {
        // Here null becomes empty text, while every other branch renders it as "null".
        formattedValue = "";
      }
      else
      {
        formattedValue = String.valueOf(value);
      }
    }
    else
    {
      // With no or an unknown type, displayable values use their display text and locations use
      // decimal degrees.
      if (value instanceof DisplayableValue)
      {
        formattedValue = ((DisplayableValue) value).getDisplayText();
      }
      else if (value instanceof Location)
      {
        formattedValue = formatDecimal((Location) value);
      }
      else
      {
        formattedValue = String.valueOf(value);
      }
    }
    return formattedValue;
  }

  public static String formatDecimal(@NotNull Location location)
  {
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();

    String strLatitude = Location.convert(latitude, Location.FORMAT_DEGREES);
    String strLongitude = Location.convert(longitude, Location.FORMAT_DEGREES);
    return strLatitude + "," + strLongitude;
  }

  /**
   * Converts degrees to arcseconds, shifts and scales them by fixed constants, then evaluates two
   * polynomials for x and y.
   */
  public static String formatSwiss(@NotNull Location location)
  {
    double latitude = location.getLatitude() * 3600.0;
    double longitude = location.getLongitude() * 3600.0;

    latitude = (latitude - 169028.66) / 10000.0;
    longitude = (longitude - 26782.5) / 10000.0;

    double x = 200147.07 + 308807.95 * latitude + 3745.25 * longitude * longitude + 76.63 * latitude * latitude + 119.79 * latitude * latitude *
                                                                                                                 latitude - 194.56 * longitude *
                                                                                                                             longitude *
                                                                                                                             latitude;
    double y = 600072.37 + 211455.93 * longitude - 10938.51 * longitude * latitude - 0.36 * longitude * latitude * latitude - 44.54 * longitude *
                                                                                                                               longitude * longitude;

    // y is written before x, and the int casts cut both toward zero.
    return (int) y + "," + (int) x;
  }

  private static String formatMicrodegrees(Location location)
  {
    double latitude = location.getLatitude();
    double longitude = location.getLongitude();
    // Scaling by 1E6 and casting truncates toward zero: latitude 47.3769999 gives 47376999.
    return (int) (latitude * 1E6) + "," + (int) (longitude * 1E6);
  }

  @Nullable
  public static String formatAddress(@NotNull Address address, @NonNls @Nullable String format)
  {
    String formattedValue;
    int maxAddressLineIndex = address.getMaxAddressLineIndex();
    // getMaxAddressLineIndex returns -1 when the address has no lines, and then Address.toString
    // is used.
    if (maxAddressLineIndex != -1)
    {
      String lineSeparator = ", ";
      if ("multiline".equals(format))
      {
        lineSeparator = "\n";
      }

      StringBuilder value = new StringBuilder(100);
      for (int addressIndex = 0; addressIndex <= maxAddressLineIndex; addressIndex++)
      {
        value.append(address.getAddressLine(addressIndex)).append(lineSeparator);
      }
      // Removes the separator after the last line; the index is at least 0 here, so the loop
      // appended at least one separator.
      value.delete(value.length() - lineSeparator.length(), value.length());
      formattedValue = value.toString();
    }
    else
    {
      formattedValue = address.toString();
    }
    return formattedValue;
  }

  public static TreeSet getGlobalVariableNames(@NotNull ActionManagerService actionManagerService)
  {
    // The case-insensitive comparator also treats names that differ only in case as one entry and
    // keeps the first one added.
    TreeSet<String> variableNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
    variableNames.addAll(actionManagerService.getGlobalVariables().copyMap().keySet());

    Collection<Trigger> triggers = actionManagerService.getTriggers().values();
    for (Trigger trigger : triggers)
    {
      if (trigger instanceof GlobalVariableTrigger)
      {
        String variableName = ((GlobalVariableTrigger) trigger).getVariableName();
        // Trigger names need the global_ prefix, while names from the service's global variables
        // are added whatever their prefix.
        if (variableName.startsWith("global_"))
        {
          variableNames.add(variableName);
        }
      }
    }

    // The bare prefix is dropped from either source, and through the comparator any case variant
    // of it is dropped as well.
    variableNames.remove("global_");
    return variableNames;
  }
}
