/*
 * Checks how PlaceholderFormatter expands braced scripts inside text, given variables set on a
 * fresh flow context. It covers how text splits into placeholders and how each format keyword
 * renders values of several types. It also covers how address lines are joined. Each helper call
 * builds its own service and context, so no variable carries over between calls.
 */
package ch.talnofen.pgam.androidautomagic.script;

import static org.junit.Assert.assertEquals;

import android.location.Address;
import android.location.Location;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Placeholders in the texts of actions, as a flow run expands them (ActionsTest runs one in a write-to-log action). */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderTest {

  /**
   * Names and values alternate in the array, and each pair becomes a variable on the context
   * before formatting.
   */
  private static String format(String text, Object... namesAndValues) {
    ActionManagerService service = new AppHost().service();
    ExecutionContext context = new ExecutionContext(service, new NamedTrigger("Manual"), service.getGlobalVariables());
    for (int i = 0; i < namesAndValues.length; i += 2) {
      context.getVariables().set((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return PlaceholderFormatter.format(context, text);
  }

  @Test
  public void textSplitsAtTheOutermostBracesAndAFailingPartShowsItsError() {
    // The inner braces stay inside the outer placeholder, whose block sets x to 2 and yields 6.
    // The later {x} sees that same x. A lone closing brace outside any placeholder stays as text.
    assertEquals("6 and 2, a } b", format("{ {x = 2; x * 3} } and {x}, a } b"));
    // A brace that never closes drops everything from it to the end.
    assertEquals("open ", format("open { x"));
    assertEquals("bad={error} end", format("bad={1 +} end"));
  }

  @Test
  public void formatsDatesNumbersListsAndDisplayTexts() {
    long day = DateUtils2.createDate(2020, 5, 17).getTime();
    // A pattern the formatter rejects ("qq") gives back the raw millisecond value. A numeric
    // string is read as milliseconds, and non-numeric text passes through unchanged.
    assertEquals("17.05.2020|2020|2020|" + day + "|abc",
        format("{day,dateformat,dd.MM.yyyy}|{date, dateformat, yyyy}|{text,dateformat,yyyy}|{day,dateformat,qq}|{\"abc\",dateformat,yyyy}",
            "day", day, "date", new Date(day), "text", String.valueOf(day)));
    // A numeric string is padded like a number and non-numeric text passes through. A malformed
    // pattern falls back to the plain value.
    assertEquals("2.50|003|abc|2", format("{2.5, numberformat, 0.00}|{\"3\", numberformat, 000}|{\"abc\", numberformat, 0}|{2, numberformat, 0.0.0}"));

    File file = new File("a.txt");
    // Lists join with commas or, by default, with newlines. Files print their absolute path, null
    // prints nothing, and a non-list prints as is.
    assertEquals("1,2|1\n2|" + file.getAbsolutePath() + "||5",
        format("{newList(1, 2), listformat, comma}|{newList(1, 2), listformat}|{files, filelistformat}|{nothing, listformat}|{5, listformat}",
            "files", new ArrayList<>(Arrays.asList(file))));

    Flow flow = new Flow();
    flow.setDisplayText("Evening");
    // A flow object renders as its display text.
    assertEquals("Evening", format("{flow}", "flow", flow));
  }

  @Test
  public void formatsLocations() {
    // The worked example of the Swiss grid's approximate formulas: 46 2' 38.87", 8 43' 49.79".
    Location location = new Location("gps");
    location.setLatitude(46 + 2 / 60.0 + 38.87 / 3600);
    location.setLongitude(8 + 43 / 60.0 + 49.79 / 3600);
    // Without a geocoder's answer, an address falls back to degrees, as no type does.
    assertEquals("46.04413,8.7305|699999,99999|46044130,8730497|46.04413,8.7305|46.04413,8.7305|x",
        format("{l, locationformat, decimal}|{l, locationformat, swiss}|{l, locationformat, microdegrees}"
            + "|{l, locationformat, multiline}|{l}|{\"x\", locationformat, swiss}", "l", location));

    Address address = new Address(Locale.US);
    address.setAddressLine(0, "Bahnhofstrasse 1");
    address.setAddressLine(1, "8001 Zurich");
    // Address lines join with a comma and space, unless the type is "multiline", which joins them
    // with newlines.
    assertEquals("Bahnhofstrasse 1, 8001 Zurich", PlaceholderFormatter.formatAddress(address, ""));
    assertEquals("Bahnhofstrasse 1\n8001 Zurich", PlaceholderFormatter.formatAddress(address, "multiline"));
  }
}
