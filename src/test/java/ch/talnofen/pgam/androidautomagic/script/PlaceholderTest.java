package ch.talnofen.pgam.androidautomagic.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.location.Address;
import android.location.Location;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.FlowActivity;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Placeholders in the texts of actions, expanded when a flow runs. */
@RunWith(RobolectricTestRunner.class)
public class PlaceholderTest {

  static final String FLOW = "<data version=\"1.12.0\">"
      + "<action type=\"write_to_log\"><useDefaultName>false</useDefaultName><name>Log it</name>"
      + "<text>n={global_n} sum={1 + 2, numberformat, 0.0} bad={1 +} end</text></action>"
      + "<flow type=\"flow\"><name>Placeholders</name><enabled>false</enabled>"
      + "<triggercontainer id=\"t1\" x=\"105.0\" y=\"17.5\"></triggercontainer>"
      + "<actioncontainer id=\"t2\" x=\"105.0\" y=\"192.5\">Log it</actioncontainer>"
      + "<connection from=\"t1\" to=\"t2\" type=\"NORMAL\" sourcePosition=\"SOUTH\" targetPosition=\"NORTH\" />"
      + "</flow></data>";

  @Test
  public void writeToLogExpandsItsTextWhenTheFlowRuns() {
    AppHost host = AppHost.launchReady();
    host.service().getGlobalVariables().set("global_n", 7L);
    host.startService(new Intent("ch.talnofen.pgam.androidautomagic.intent.action.CATALOG_IMPORT")
        .setClass(host.app, ActionManagerService.class)
        .putExtra("data", FLOW.getBytes(StandardCharsets.UTF_8)));
    host.settle();
    assertTrue(host.top() instanceof FlowActivity);

    host.tap("Execute");
    String logged = null;
    for (String line : host.service().getMessageLog()) {
      if (line.contains(" n=")) {
        logged = line;
      }
    }
    assertTrue(String.valueOf(host.service().getMessageLog()), logged != null);
    assertTrue(logged, logged.endsWith(" n=7 sum=3.0 bad={error} end\n"));
  }

  private static String format(String text, Object... namesAndValues) {
    ActionManagerService service = new AppHost().service();
    ExecutionContext context = new ExecutionContext(service, new NamedTrigger("Manual"), service.getGlobalVariables());
    for (int i = 0; i < namesAndValues.length; i += 2) {
      context.getVariables().set((String) namesAndValues[i], namesAndValues[i + 1]);
    }
    return PlaceholderFormatter.format(context, text);
  }

  @Test
  public void textSplitsAtTheOutermostBraces() {
    assertEquals("6 and 2, a } b", format("{ {x = 2; x * 3} } and {x}, a } b"));
    assertEquals("open ", format("open { x"));
  }

  @Test
  public void formatsDatesNumbersListsAndDisplayTexts() {
    long day = DateUtils2.createDate(2020, 5, 17).getTime();
    assertEquals("17.05.2020|2020|2020|" + day + "|abc",
        format("{day,dateformat,dd.MM.yyyy}|{date, dateformat, yyyy}|{text,dateformat,yyyy}|{day,dateformat,qq}|{\"abc\",dateformat,yyyy}",
            "day", day, "date", new Date(day), "text", String.valueOf(day)));
    assertEquals("2.50|003|abc|2", format("{2.5, numberformat, 0.00}|{\"3\", numberformat, 000}|{\"abc\", numberformat, 0}|{2, numberformat, 0.0.0}"));

    File file = new File("a.txt");
    assertEquals("1,2|1\n2|" + file.getAbsolutePath() + "||5",
        format("{newList(1, 2), listformat, comma}|{newList(1, 2), listformat}|{files, filelistformat}|{nothing, listformat}|{5, listformat}",
            "files", new ArrayList<>(Arrays.asList(file))));

    Flow flow = new Flow();
    flow.setDisplayText("Evening");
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
    assertEquals("Bahnhofstrasse 1, 8001 Zurich", PlaceholderFormatter.formatAddress(address, ""));
    assertEquals("Bahnhofstrasse 1\n8001 Zurich", PlaceholderFormatter.formatAddress(address, "multiline"));
  }
}
