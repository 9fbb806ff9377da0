/*
 * Robolectric tests that drive the location picker from a trigger or condition editor through
 * AppHost, then check the map centre, the drawn circles and the values written back into the
 * editor. The Places shadow replaces both Geocoder lookups with one static place and records
 * whether a forward lookup ran on the main looper. Because that state is static, pick resets it
 * and also creates the host, so every test calls pick before any other helper. The deliver method
 * feeds fixes through the LocationManager shadow, and circles records each drawCircle call.
 */
package ch.talnofen.pgam.androidautomagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.SeekBar;

import ch.talnofen.pgam.androidautomagic.condition.LocationCondition;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** The location picker, opened by the location trigger's and condition's "Map" button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.Places.class)
public class LocationPickerTest {

  /**
   * The phone's geocoding service, which knows the place that a test gives it (Robolectric's
   * shadow answers only the Geocoder instance that a test holds, and not by name).
   */
  @Implements(Geocoder.class)
  public static class Places {
    /**
     * This is static, so it is shared by every Geocoder instance and by every test until pick
     * clears it.
     */
    static Address place;
    /** Whether a search asked on the UI thread, where a slow network would freeze the screen. */
    static boolean searchedOnUiThread;

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
      // The OR-assignment makes a single main-thread lookup keep the flag true until pick resets
      // it.
      searchedOnUiThread |= Looper.getMainLooper().isCurrentThread();
      // Matching ignores case and ignores max, and the method returns an empty list rather than
      // null when nothing matches.
      return place != null && name.equalsIgnoreCase(place.getFeatureName()) ? Arrays.asList(place) : new ArrayList<Address>();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int max) {
      // Reverse lookups always find nothing.
      return new ArrayList<>();
    }
  }

  /**
   * This is set only by pick, so field, deliver and the host taps fail before pick has run.
   */
  AppHost host;

  /** The editor of a new location trigger or condition with the given point and radius, its "Map" pressed. */
  LocationPickerActivity pick(Class<? extends Activity> editor, String type, String latLon, String radius) {
    // The geocoder knows no place from an earlier test.
    Places.place = null;
    Places.searchedOnUiThread = false;
    host = AppHost.launchReady();
    // Any editor other than TriggerActivity gets the condition extra key.
    String extra = editor == TriggerActivity.class ? "preselectedTriggerType" : "preselectedConditionType";
    host.startActivity(new Intent(host.app, editor).putExtra(extra, type), host.top(), -1);
    host.settle();
    ((EditText) host.top().findViewById(R.id.latitude_longitude_edit_text)).setText(latLon);
    ((EditText) host.top().findViewById(R.id.radius_edit_text)).setText(radius);
    // The picker must be on top after the tap, because top(LocationPickerActivity.class) is asked
    // for that type.
    host.tap("Map");
    return host.top(LocationPickerActivity.class);
  }

  String field(int id) {
    return ((EditText) host.top().findViewById(id)).getText().toString();
  }

  static MapView map(Activity picker) {
    return (MapView) picker.findViewById(R.id.map_view);
  }

  static Location fix(String provider, double lat, double lon, float accuracy) {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAccuracy(accuracy);
    // Both clocks are stamped with the current time, so the fix carries up-to-date time values.
    location.setTime(System.currentTimeMillis());
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  void deliver(Location location) {
    shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    host.settle();
  }

  /** The circles the map draws: x, y, radius and colour of each. */
  static List<float[]> circles(MapView map) {
    List<float[]> circles = new ArrayList<>();
    // The Canvas subclass intercepts only drawCircle, and every other drawing still goes to the
    // bitmap sized to the map.
    map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawCircle(float x, float y, float radius, Paint paint) {
        // Masking drops the alpha byte, so a colour of 0x80FF0000 is recorded as 0xFF0000.
        circles.add(new float[] {x, y, radius, paint.getColor() & 0xFFFFFF});
      }
    });
    return circles;
  }

  @Test
  public void mapButtonOpensThePickerWhoseTapAndRadiusBarSaveIntoTheTriggerEditor() {
    LocationPickerActivity picker = pick(TriggerActivity.class, LocationTrigger.class.getName(), "47.5,8.5", "1000");
    MapView map = map(picker);
    // The text "47.5,8.5" is scaled to micro-degrees, giving 47500000 and 8500000.
    assertEquals(new GeoPoint(47500000, 8500000), map.getMapCenter());
    assertEquals(300000, ((SeekBar) picker.findViewById(R.id.radius_seek_bar)).getProgress());

    host.touch(map, 100, 120);
    // The expected point is read from the same pixel the test touched, so the assertion follows
    // whatever the projection maps it to.
    GeoPoint point = map.getProjection().fromPixels(100, 120);
    ((SeekBar) picker.findViewById(R.id.radius_seek_bar)).setProgress(250000);
    host.tap("Save");

    assertTrue(host.top() instanceof TriggerActivity);
    // The micro-degrees are divided back to degrees and joined with a comma, which is the form the
    // editor field shows.
    assertEquals(point.getLatitudeE6() / 1E6 + "," + point.getLongitudeE6() / 1E6, field(R.id.latitude_longitude_edit_text));
    assertEquals("316.0", field(R.id.radius_edit_text));
  }

  @Test
  public void overlayDrawsTheTargetAndTheFixWithTheConditionsRingsScaledForTheLatitudeAndCancelKeepsTheEditor() {
    LocationPickerActivity picker = pick(ConditionActivity.class, LocationCondition.class.getName(), "60.0,10.0", "1000");
    MapView map = map(picker);
    // The projection is read only after zooming, so the pixel positions and metre scale match the
    // zoom at which the map draws.
    for (int i = 0; i < 12; i++) {
      map.getController().zoomIn();
    }
    deliver(fix(LocationManager.GPS_PROVIDER, 60.001, 10.002, 50));
    Point target = map.getProjection().toPixels(new GeoPoint(60000000, 10000000), null);
    Point fix = map.getProjection().toPixels(new GeoPoint(60001000, 10002000), null);
    // at 60 degrees a metre takes twice the pixels that it takes on the equator
    float metre = 2 * map.getProjection().metersToEquatorPixels(1);
    List<String> drawn = new ArrayList<>();
    for (float[] c : circles(map)) {
      // Each circle becomes its hex colour, its rounded centre and its radius in latitude-scaled
      // metres, so a radius of 1000 × metre pixels prints as r1000.
      drawn.add(String.format(Locale.ROOT, "%06x %d,%d r%.0f", (int) c[3], Math.round(c[0]), Math.round(c[1]), c[2] / metre));
    }
    String red = "ff0000 " + target.x + "," + target.y;
    String blue = "0000ff " + fix.x + "," + fix.y;
    // Only the first eight circles are compared: the 1000 m target ring twice and a 1 m dot, then
    // the fix's 50 m accuracy ring twice, a 1 m dot, and rings at half and double that accuracy
    // (25 and 100).
    assertEquals(Arrays.asList(red + " r1000", red + " r1000", red + " r1", blue + " r50", blue + " r50", blue + " r1",
        blue + " r25", blue + " r100"), drawn.subList(0, 8));

    host.tap("Cancel");
    assertTrue(host.top() instanceof ConditionActivity);
    // Cancel leaves both editor fields exactly as pick typed them.
    assertEquals("60.0,10.0", field(R.id.latitude_longitude_edit_text));
    assertEquals("1000", field(R.id.radius_edit_text));
  }

  @Test
  public void menuSearchesPlacesCentresOnTheKeptFixAndLoadsExistingLocations() {
    LocationPickerActivity picker = pick(TriggerActivity.class, LocationTrigger.class.getName(), "", "");
    MapView map = map(picker);
    // One trigger and one condition are imported here so that both names appear under "Existing
    // locations".
    host.service().importFlows(new ByteArrayInputStream(("<data version=\"1.12.0\">"
        + "<trigger type=\"location\"><name>home</name><locationName>Home</locationName><latitude>46.9</latitude><longitude>7.4</longitude><radius>200</radius></trigger>"
        + "<condition type=\"location\"><name>office</name><locationName>Office</locationName><latitude>47.37</latitude><longitude>8.54</longitude><radius>150</radius></condition>"
        + "</data>").getBytes(StandardCharsets.UTF_8)));

    // With empty fields and no tapped point, Save shows a toast and the picker stays open.
    host.tap("Save");
    assertEquals("Tap the map to select a location", ShadowToast.getTextOfLatestToast());
    assertTrue(host.top() instanceof LocationPickerActivity);

    Address paris = new Address(Locale.ROOT);
    paris.setLatitude(48.8566);
    paris.setLongitude(2.3522);
    paris.setFeatureName("Paris");
    // The place is set before the search, because the shadow answers only the place held at lookup
    // time.
    Places.place = paris;
    host.tap("Search");
    ((EditText) host.topDialog().findViewById(android.R.id.custom).findFocus()).setText("Paris");
    // The first "Search" tap opens the dialog, and this second tap confirms it with the typed
    // text.
    host.tap("Search");
    // The test waits for the centre to change instead of settling once, because the lookup
    // finishes asynchronously.
    host.settleUntil(() -> new GeoPoint(48856600, 2352200).equals(map.getMapCenter()));
    assertFalse(Places.searchedOnUiThread);

    host.tap("Current location");
    deliver(fix(LocationManager.NETWORK_PROVIDER, 47.0, 8.0, 10));
    assertEquals(new GeoPoint(47000000, 8000000), map.getMapCenter());
    // This GPS fix arrives later but has 100 m accuracy against the network fix's 10 m, and the
    // next tap still centres on 47,8.
    deliver(fix(LocationManager.GPS_PROVIDER, 45.0, 9.0, 100));
    host.tap("Current location");
    assertEquals(new GeoPoint(47000000, 8000000), map.getMapCenter());

    host.tap("Existing locations");
    assertTrue(host.texts().containsAll(Arrays.asList("Home", "Office")));
    host.tap("Office");
    assertEquals(new GeoPoint(47370000, 8540000), map.getMapCenter());
    host.tap("Save");
    assertEquals("Office", field(R.id.location_name_edit_text));
    assertEquals("47.37,8.54", field(R.id.latitude_longitude_edit_text));
    // The imported radius of 150 is written back as "150.0".
    assertEquals("150.0", field(R.id.radius_edit_text));
  }

  @Test
  public void satelliteLayerIsKeptForTheNextPicker() {
    LocationPickerActivity picker = pick(TriggerActivity.class, LocationTrigger.class.getName(), "47.5,8.5", "100");
    assertFalse(map(picker).isSatellite());
    host.tap("Map layers");
    host.tap("Satellite");
    host.tap("Close");
    assertTrue(map(picker).isSatellite());
    host.tap("Cancel");
    // The trigger editor is on top again, so "Map" opens a new picker, and that new picker must
    // start with the satellite layer.
    host.tap("Map");
    assertTrue(map(host.top()).isSatellite());
  }
}
