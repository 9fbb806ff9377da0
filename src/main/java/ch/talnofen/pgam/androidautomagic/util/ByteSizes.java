package ch.talnofen.pgam.androidautomagic.util;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ByteSizes
{
  /**
   * Parses byte sizes.
   * <p/>
   * Byte sizes are powers of 2, not 10, the following notations are possible:
   * <p/>
   * - 100byte or 100bytes or 100b
   * - 100kbyte or 100kbytes or 100kb
   * - 100mbyte or 100mbytes or 100mb
   * - 100gbyte or 100gbytes or 100gb
   * - 100tbyte or 100tbytes or 100tb
   *
   * @param sizeString the size string, e.g. 1kb or 10.2 bytes or 7gbytes30mbytes2tb1b
   * @return a long for the size string
   */
  public static long parseSize(@NotNull String sizeString)
  {
    ArrayList<String> tokenList = new ArrayList<String>();
    StringBuilder tokenStringBuilder = new StringBuilder(10);
    // 1 means a number run is being collected and 2 means a unit run. Starting in 1 lets a leading
    // number extend the first token.
    int state = 1;
    for (char ch : sizeString.toCharArray())
    {
      if (Character.isWhitespace(ch))
      {
        continue;
      }
      if (Character.isDigit(ch) || ch == '.' || ch == '-' || ch == '+')
      {
        if (state == 1)
        {
          tokenStringBuilder.append(ch);
        }
        else
        {
          tokenList.add(tokenStringBuilder.toString());
          tokenStringBuilder.setLength(0);
          tokenStringBuilder.append(ch);
          state = 1;
        }
      }
      else
      {
        if (state == 2)
        {
          tokenStringBuilder.append(ch);
        }
        else
        {
          tokenList.add(tokenStringBuilder.toString());
          tokenStringBuilder.setLength(0);
          tokenStringBuilder.append(ch);
          state = 2;
        }
      }
    }
    // The last run is flushed here; an empty input leaves a single empty token, which fails to
    // parse and raises IllegalArgumentException.
    tokenList.add(tokenStringBuilder.toString());

    long result = 0;
    try
    {
      boolean hadUnit = false;
      String lastNumValue = "";
      for (String units : tokenList)
      {
        if ("tb".equals(units) || "tbyte".equals(units) || "tbytes".equals(units) ||
            "terabyte".equals(units) || "terabytes".equals(units))
        {
          double doubleNumValue = Double.parseDouble(lastNumValue);
          result += doubleNumValue * 1024 * 1024 * 1024 * 1024;
          hadUnit = true;
        }
        else if ("gb".equals(units) || "gbyte".equals(units) || "gbytes".equals(units) ||
                 "gigabyte".equals(units) || "gigabytes".equals(units))
        {
          double doubleNumValue = Double.parseDouble(lastNumValue);
          result += doubleNumValue * 1024 * 1024 * 1024;
          hadUnit = true;
        }
        else if ("mb".equals(units) || "mbyte".equals(units) || "mbytes".equals(units) ||
                 "megabyte".equals(units) || "megabytes".equals(units))
        {
          double doubleNumValue = Double.parseDouble(lastNumValue);
          result += doubleNumValue * 1024 * 1024;
          hadUnit = true;
        }
        else if ("kb".equals(units) || "kbyte".equals(units) || "kbytes".equals(units) ||
                 "kilobyte".equals(units) || "kilobytes".equals(units))
        {
          double doubleNumValue = Double.parseDouble(lastNumValue);
          result += doubleNumValue * 1024;
          hadUnit = true;
        }
        else if ("b".equals(units) || "byte".equals(units) || "bytes".equals(units))
        {
          double doubleNumValue = Double.parseDouble(lastNumValue);
          result += doubleNumValue;
          hadUnit = true;
        }
        else
        {
          hadUnit = false;
        }
        // Every token, number or unit, becomes the candidate number for the next unit.
        lastNumValue = units;
      }
      // A trailing bare number counts as bytes, e.g. "2kb5" gives 2053. An unknown trailing unit
      // lands here as well and fails to parse.
      if (!hadUnit)
      {     
        result += Double.parseDouble(lastNumValue);
      }
    }
    catch (NumberFormatException e)
    {
      throw new IllegalArgumentException("illegal size string '" + sizeString + "'", e);
    }

    return result;
  }

  /**
   * Formats a size in bytes into a human readable String.
   *
   * @param bytes the number of bytes
   * @return a string representation e.g. 1kb 200b
   */
  @NotNull
  public static String formatSize(long bytes)
  {
    return formatSize(bytes, Integer.MAX_VALUE);
  }

  /**
   * Formats a size in bytes into a human readable String.
   *
   * @param bytes    the number of bytes
   * @param maxParts the maximum number of different units that are written out
   * @return a string representation e.g. 1kb 200b
   */
  @NotNull
  public static String formatSize(long bytes, int maxParts)
  {
    if (bytes == 0)
    {
      return "0b";
    }

    boolean negative = false;
    if (bytes < 0)
    {
      negative = true;
      // Long.MIN_VALUE stays negative when negated.
      bytes = -bytes;
    }

    StringBuilder result = new StringBuilder(40);

    long terabytes = bytes / (1024 * 1024 * 1024 * 1024L);
    bytes -= terabytes * 1024 * 1024 * 1024 * 1024L;
    long gigabytes = bytes / (1024 * 1024 * 1024L);
    bytes -= gigabytes * 1024 * 1024 * 1024L;
    long megabytes = bytes / (1024 * 1024L);
    bytes -= megabytes * 1024 * 1024L;
    long kilobytes = bytes / 1024L;
    bytes -= kilobytes * 1024L;
    long remainingBytes = bytes;

    int partsAdded = 0;
    if (terabytes > 0)
    {
      result.append(terabytes).append("tb ");
      partsAdded++;
    }
    if (gigabytes > 0 && partsAdded < maxParts)
    {
      result.append(gigabytes).append("gb ");
      partsAdded++;
    }
    if (megabytes > 0 && partsAdded < maxParts)
    {
      result.append(megabytes).append("mb ");
      partsAdded++;
    }
    if (kilobytes > 0 && partsAdded < maxParts)
    {
      result.append(kilobytes).append("kb ");
      partsAdded++;
    }
    if (remainingBytes > 0 && partsAdded < maxParts)
    {
      result.append(remainingBytes).append('b');
    }

    if (negative)
    {
      return '-' + result.toString().trim();
    }
    else
    {
      return result.toString().trim();
    }
  }
}
