/*
 * Checks Duration's parsing of unit texts into milliseconds and its formatting back, and CsvUtils'
 * splitting of lines. Braces keep commas inside a field in escaped lines, and quotes do so in
 * plain lines.
 */
package ch.talnofen.pgam.androidautomagic.util;

import static org.junit.Assert.assertEquals;

import ch.talnofen.pgam.androidautomagic.util.csv.CsvUtils;

import java.util.Arrays;

import org.junit.Test;

/** The duration texts of the timer editors and the package lists of the pickers. */
public class DurationAndCsvTest {

  @Test
  public void durationsParseUnitsAndFormatBack() {
    assertEquals(5_400_000L, new Duration("1h 30m").getMillis());
    assertEquals(1_500L, new Duration("1.5s").getMillis());
    // One each of day, hour, minute, second and millisecond: 86,400,000 + 3,600,000 + 60,000 +
    // 1,000 + 1.
    assertEquals(90_061_001L, new Duration("1d1h1m1s1ms").getMillis());
    assertEquals(-60_000L, new Duration("-1m").getMillis());
    assertEquals("1d 1h 1m 1s 1ms", Duration.format(90_061_001L));
    // The 999 ms are under a second, so only zero seconds remain.
    assertEquals("0s", Duration.format(999L, true, false));
  }

  @Test(expected = IllegalArgumentException.class)
  public void durationRefusesOtherLetters() {
    new Duration("5x");
  }

  @Test
  public void escapedLinesKeepCommasInsideBraces() {
    assertEquals(Arrays.asList("a", "{b,c}", "d e"), CsvUtils.parseEscapedLine("a,{b,c},d e"));
    assertEquals(Arrays.asList("x,y", "z"), CsvUtils.parseLine("\"x,y\",z"));
  }
}
