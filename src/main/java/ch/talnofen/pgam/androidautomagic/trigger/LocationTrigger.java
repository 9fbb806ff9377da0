/*
 * Defines a trigger that runs flows when the device enters or leaves a circle given by latitude,
 * longitude and radius. onStart registers a system proximity alert whose PendingIntent targets
 * ActionManagerService, and onStop removes it. When the service passes an intent to
 * handleBroadcast, it is matched by action and source text; if the trigger is active and the
 * direction is wanted, flows run with the location in their variables. showTriggerInfo builds the
 * editor and wires helper listeners that keep the default name current, populateView copies the
 * editor back into the fields, and writeXml and readXml persist them.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisclaimerType;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.AddressHelper;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LocationTrigger extends AbstractTrigger implements BroadcastHandler {

  @NonNls
  @NotNull
  private static final Logger logger3 = Logger.getLogger(LocationTrigger.class.getName());

  /**
   * An empty name makes buildName describe the place by its coordinates instead.
   */
  @NotNull
  private String locationName = "";

  private double latitude;

  private double longitude;

  /**
   * Passed to addProximityAlert, which takes the radius in meters, after a cast to float.
   */
  private double radius;

  /**
   * entering and exiting choose which proximity directions run flows; the editor's check box
   * listener keeps at least one of them set, but setters and readXml do not.
   */
  private boolean entering;

  private boolean exiting;

  /**
   * Null until onStart and again after onStop; when it is null, onStop can still find a registered
   * alert through PendingIntent.FLAG_NO_CREATE.
   */
  @Nullable
  private PendingIntent pendingIntent;

  /**
   * Takes every value as a parameter instead of reading fields, so the editor listeners can
   * preview a name from unsaved input while getDescription passes the stored fields. The prefix is
   * one of three strings chosen by direction, with a space added only when a prefix exists; with
   * neither direction it is empty. A non-empty location name selects the format with prefix, name
   * and radius; otherwise the format gets prefix, latitude, longitude and radius.
   */
  @NotNull
  final String buildName(@NotNull Context context, boolean entering, boolean exiting, String locationName, double locationLatitude,
                         double locationLongitude, double locationRadius) {
    StringBuilder nameSb = new StringBuilder(128);

    if (entering && exiting) {
      nameSb.append(context.getString(R.string.trigger_location_default_name_entering_and_exiting));
    } else if (entering) {
      nameSb.append(context.getString(R.string.trigger_location_default_name_entering));
    } else if (exiting) {
      nameSb.append(context.getString(R.string.trigger_location_default_name_exiting));
    }
    if (nameSb.length() > 0) {
      nameSb.append(' ');
    }

    String newDisplayName;
    if (!"".equals(locationName)) {
      newDisplayName = context.getResources().getString(R.string.trigger_location_named_default_name,
                                                        nameSb.toString(), locationName, locationRadius);
    } else {
      newDisplayName = context.getResources().getString(R.string.trigger_location_default_name,
                                                        nameSb.toString(), locationLatitude, locationLongitude,
                                                        locationRadius);
    }
    return newDisplayName;
  }

  /**
   * Returns an informational notice holding the location accuracy text instead of an editor view.
   */
  @Override
  public Disclaimer createEditor(@NotNull Context context) {
    return new Disclaimer(DisclaimerType.INFO, context.getString(R.string.location_accuracy_disclaimer));
  }

  @Override
  @NotNull
  public String getDescription(@NotNull Context context) {
    return buildName(context, entering, exiting, locationName, latitude, longitude, radius);
  }

  @NotNull
  public String getLocationName() {
    return locationName;
  }

  public void setLocationName(@NotNull String locationName) {
    this.locationName = locationName;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public double getRadius() {
    return radius;
  }

  public void setRadius(double radius) {
    this.radius = radius;
  }

  public boolean isEntering() {
    return entering;
  }

  public void setEntering(boolean entering) {
    this.entering = entering;
  }

  public boolean isExiting() {
    return exiting;
  }

  public void setExiting(boolean exiting) {
    this.exiting = exiting;
  }

  @Override
  public void onStart(@NotNull ActionManagerService actionManagerService) {
    // Registers as a broadcast handler first, so handleBroadcast can receive the alert's intents
    // from the service.
    actionManagerService.addIntentListener((BroadcastHandler) this);

    // The request code is the hash of the display text; onStop rebuilds the same code and intent
    // to find this PendingIntent again. FLAG_CANCEL_CURRENT cancels a matching earlier one before
    // this one is created.
    pendingIntent = PendingIntent.getService(actionManagerService, getDisplayText().hashCode(), createTriggerIntent(),
                                             PendingIntent.FLAG_CANCEL_CURRENT);
    LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
    // The expiration is 365*24*60*60*1000 = 31,536,000,000 ms, one year; multiplying by the long
    // 1000L keeps the last product from overflowing int.
    locationManager.addProximityAlert(latitude, longitude, (float) radius, 365 * 24 * 60 * 60 * 1000L, pendingIntent);
    if (logger3.isLoggable(Level.FINE)) {
      logger3.log(Level.FINE, LogFormat.triggerToString(this) + " registered");
    }
  }

  @NotNull
  private Intent createTriggerIntent() {
    Intent triggerIntent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_LOCATION");
    // Explicit component naming ActionManagerService in the app's own package, so
    // PendingIntent.getService addresses that service.
    triggerIntent.setComponent(new ComponentName("ch.talnofen.pgam.androidautomagic", ActionManagerService.class.getName()));
    triggerIntent.putExtra("trigger.source", getDisplayText());
    triggerIntent.putExtra("location.longitude", longitude);
    triggerIntent.putExtra("location.latitude", latitude);
    triggerIntent.putExtra("location.radius", radius);
    triggerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
    return triggerIntent;
  }

  @Override
  public void onStop(@NotNull ActionManagerService actionManagerService) {
    // Uses the held PendingIntent when there is one; otherwise FLAG_NO_CREATE returns an existing
    // matching one, or null without creating one, so stopping a trigger with no alert only removes
    // the listener.
    PendingIntent localPendingIntent = pendingIntent;
    if (localPendingIntent == null) {
      localPendingIntent = PendingIntent.getService(actionManagerService, getDisplayText().hashCode(), createTriggerIntent(),
                                                    PendingIntent.FLAG_NO_CREATE);
    }
    if (localPendingIntent != null) {
      LocationManager locationManager = (LocationManager) actionManagerService.getSystemService(Context.LOCATION_SERVICE);
      // The alert is removed before its PendingIntent is cancelled, and the field is cleared so
      // that a later onStart builds a new one.
      locationManager.removeProximityAlert(localPendingIntent);
      localPendingIntent.cancel();
      pendingIntent = null;
    }
    actionManagerService.removeIntentListener((BroadcastHandler) this);
    if (logger3.isLoggable(Level.FINE)) {
      logger3.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
    }
  }

  @Override
  public boolean handleBroadcast(@NotNull ActionManagerService actionManagerService, BroadcastReceiver receiver, @NotNull Intent intent) {
    boolean processed = false;
    Intent triggerIntent = createTriggerIntent();
    if (triggerIntent.getAction().equals(intent.getAction()) &&
        triggerIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))
        ) {

      if (!isActive()) {
        if (logger3.isLoggable(Level.FINE)) {
          logger3.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
        }
      } else {

        // Proximity alerts report their direction in the boolean extra "entering", true on entry
        // and false on exit. Without that extra nothing runs, but the intent still counts as
        // processed.
        if (intent.hasExtra("entering")) {
          boolean locationEntering = intent.getBooleanExtra("entering", true);
          // Example: an exit event gives false, so flows run only if exiting is set; an entry runs
          // them only if entering is set.
          if ((locationEntering && entering) || (!locationEntering && exiting)) {

            if (logger3.isLoggable(Level.FINE)) {
              logger3.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
            }
            ExecutionContext executionContext = new ExecutionContext(actionManagerService, this,
                                                                     actionManagerService.getGlobalVariables());
            // The Location carries the configured center, not the device's current fix, and uses
            // the display text as its provider name.
            Location locationObject = new Location(getDisplayText());
            locationObject.setLatitude(latitude);
            locationObject.setLongitude(longitude);
            // Flow variables receive the location with its direction plus location_name, one of
            // the names listed by getNames.
            executionContext.getVariables().setLocation(locationObject, locationEntering);
            executionContext.getVariables().set("location_name", locationName);
            execute(executionContext, this);
          }
        } else {
          if (logger3.isLoggable(Level.INFO)) {
            logger3.log(Level.INFO,
                        LogFormat.triggerToString(this) + " proximity entering flag is not available -> not executing flows");
          }
        }
        processed = true;
      }
    }
    return processed;
  }

  @Override
  @NotNull
  public String[] getIntentActions() {
    // No actions are listed; this trigger's intents are recognised in handleBroadcast by action
    // and source instead.
    return NO_NAMES;
  }

  @Override
  public void writeXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlSerializer serializer) throws IOException {
    // The useDefaultName tag stores the enabled field and the enabled tag stores active; readXml
    // maps them back the same way, so both values round-trip. Numbers and booleans are written
    // with String.valueOf.
    serializer.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
    serializer.startTag("", "name").text(name).endTag("", "name");
    serializer.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
    serializer.startTag("", "locationName").text(locationName).endTag("", "locationName");
    serializer.startTag("", "latitude").text(String.valueOf(latitude)).endTag("", "latitude");
    serializer.startTag("", "longitude").text(String.valueOf(longitude)).endTag("", "longitude");
    serializer.startTag("", "radius").text(String.valueOf(radius)).endTag("", "radius");
    serializer.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
    serializer.startTag("", "exiting").text(String.valueOf(exiting)).endTag("", "exiting");
  }

  @Override
  public void readXml(@NotNull ActionManagerService actionManagerService, @NotNull XmlPullParser parser,
                      @NotNull ImportState importState)
      throws IOException, XmlPullParserException {
    // Reads tag text into fields until the closing trigger tag or the end of the document. tagName
    // holds the latest open tag and is cleared on each end tag, so whitespace between elements is
    // not assigned to the tag just closed.
    String tagName = null;
    int type;
    while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
      switch (type) {
        case XmlPullParser.START_TAG:
          tagName = parser.getName();
          break;
        case XmlPullParser.END_TAG:
          if ("trigger".equals(parser.getName())) {
            return;
          }
          tagName = null;
          break;
        case XmlPullParser.TEXT:
          String text = parser.getText();
          if (tagName != null) {
            // Unknown tags are skipped. Numeric tags get 0 as the default given to
            // parseDoubleOrDefault, and Boolean.parseBoolean reads anything other than "true" (in
            // any case) as false.
            if ("useDefaultName".equals(tagName)) {
              enabled = Boolean.parseBoolean(text);
            } else if ("name".equals(tagName)) {
              name = text;
            } else if ("enabled".equals(tagName)) {
              active = Boolean.parseBoolean(text);
            } else if ("locationName".equals(tagName)) {
              locationName = text;
            } else if ("latitude".equals(tagName)) {
              latitude = NumberInputs.parseDoubleOrDefault(text, 0);
            } else if ("longitude".equals(tagName)) {
              longitude = NumberInputs.parseDoubleOrDefault(text, 0);
            } else if ("radius".equals(tagName)) {
              radius = NumberInputs.parseDoubleOrDefault(text, 0);
            } else if ("entering".equals(tagName)) {
              entering = Boolean.parseBoolean(text);
            } else if ("exiting".equals(tagName)) {
              exiting = Boolean.parseBoolean(text);
            }
          }
          break;
      }
    }
  }

  /**
   * Inflates the location editor into viewGroup and fills it from trigger when that is a
   * LocationTrigger. For null or any other type it fills defaults instead: the newest last known
   * fix, radius 100 and entering checked.
   */
  @Override
  public void showTriggerInfo(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup viewGroup, @Nullable Trigger trigger) {

    LayoutInflater layoutInflater = (LayoutInflater) triggerActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.trigger_location, viewGroup);

    EditText locationNameEditText = (EditText) viewGroup.findViewById(R.id.location_name_edit_text);
    Button refreshButton = (Button) viewGroup.findViewById(R.id.refresh_button);
    EditText latitudeLongitudeEditText = (EditText) viewGroup.findViewById(R.id.latitude_longitude_edit_text);
    EditText radiusEditText = (EditText) viewGroup.findViewById(R.id.radius_edit_text);
    CheckBox enteringCheckBox = (CheckBox) viewGroup.findViewById(R.id.entering_check_box);
    CheckBox exitingCheckBox = (CheckBox) viewGroup.findViewById(R.id.exiting_check_box);
    Button pickLocationButton = (Button) viewGroup.findViewById(R.id.pick_location_button);

    if (trigger instanceof LocationTrigger) {
      LocationTrigger locationTrigger = (LocationTrigger) trigger;
      locationNameEditText.setText(locationTrigger.getLocationName());
      latitudeLongitudeEditText.setText(String.valueOf(locationTrigger.getLatitude()) + "," + String.valueOf(locationTrigger.getLongitude()));
      radiusEditText.setText(String.valueOf(locationTrigger.getRadius()));
      enteringCheckBox.setChecked(locationTrigger.isEntering());
      exitingCheckBox.setChecked(locationTrigger.isExiting());
    } else {
      // With no known fix from any provider, the coordinate field keeps its inflated content.
      Location lastKnownLocation = findLastKnownLocation(triggerActivity);
      if (lastKnownLocation != null) {
        latitudeLongitudeEditText.setText(String.valueOf(lastKnownLocation.getLatitude()) + "," +
                                          String.valueOf(lastKnownLocation.getLongitude()));
      }
      radiusEditText.setText("100");
      enteringCheckBox.setChecked(true);
    }

    // The listeners are attached only after the fields are filled, so the setText and setChecked
    // calls above rebuild no names; the buildName call at the end sets the default name once.
    LocationFieldWatcher locationFieldWatcher = new LocationFieldWatcher(this, latitudeLongitudeEditText, triggerActivity, enteringCheckBox,
                                                                         exitingCheckBox, locationNameEditText, radiusEditText);

    LocationCheckedListener locationCheckedListener = new LocationCheckedListener(this, enteringCheckBox, exitingCheckBox,
                                                                                  latitudeLongitudeEditText, triggerActivity,
                                                                                  locationNameEditText, radiusEditText);

    // One watcher serves all three text fields and one check listener serves both boxes, so each
    // edit recomputes the name from every input.
    locationNameEditText.addTextChangedListener(locationFieldWatcher);
    latitudeLongitudeEditText.addTextChangedListener(locationFieldWatcher);
    radiusEditText.addTextChangedListener(locationFieldWatcher);

    enteringCheckBox.setOnCheckedChangeListener(locationCheckedListener);
    exitingCheckBox.setOnCheckedChangeListener(locationCheckedListener);

    // The pick button starts the picker with request code 123, whose result handleActivityResult
    // applies; the refresh button fills the name by reverse geocoding the typed coordinates.
    pickLocationButton.setOnClickListener(new PickLocationClickListener(this, triggerActivity, latitudeLongitudeEditText, radiusEditText));
    refreshButton.setOnClickListener(new RefreshLocationClickListener(this, latitudeLongitudeEditText, triggerActivity, locationNameEditText));

    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEditText, 0, 0);

    triggerActivity.setDefaultName(buildName(triggerActivity, enteringCheckBox.isChecked(), exitingCheckBox.isChecked(),
                                             locationNameEditText.getText().toString(), latitudeLongitude[0],
                                             latitudeLongitude[1], NumberInputs.readDouble(radiusEditText, 0)));
  }

  @Nullable
  public static Location findLastKnownLocation(@NotNull Context context) {
    Location lastLocation = null;
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    List<String> allProviders = locationManager.getAllProviders();
    for (String provider : allProviders) {
      Location currentLocation = locationManager.getLastKnownLocation(provider);
      if (currentLocation != null && (lastLocation == null || lastLocation.getTime() < currentLocation.getTime())) {
        lastLocation = currentLocation;
      }
    }
    return lastLocation;
  }

  @Override
  public void populateView(@NotNull ViewGroup viewGroup) {
    EditText latitudeLongitudeEditText = (EditText) viewGroup.findViewById(R.id.latitude_longitude_edit_text);
    double[] latitudeLongitude = NumberInputs.readDoublePair(latitudeLongitudeEditText, 0, 0);
    setLocationName(((EditText) viewGroup.findViewById(R.id.location_name_edit_text)).getText().toString());
    setLatitude(latitudeLongitude[0]);
    setLongitude(latitudeLongitude[1]);
    setRadius(NumberInputs.readDouble((EditText) viewGroup.findViewById(R.id.radius_edit_text), 0));
    setEntering(((CheckBox) viewGroup.findViewById(R.id.entering_check_box)).isChecked());
    setExiting(((CheckBox) viewGroup.findViewById(R.id.exiting_check_box)).isChecked());
  }

  @Override
  public void handleActivityResult(@NotNull TriggerActivity triggerActivity, @NotNull ViewGroup viewGroup, int requestCode, int resultCode,
                                   @Nullable Intent data) {
    // Handles only the result of the picker that PickLocationClickListener starts with request
    // code 123; cancelled results and null data are ignored. Any missing extra reads as 0.
    if (requestCode == 123 && resultCode == Activity.RESULT_OK && data != null) {
      double latitude = data.getDoubleExtra("latitude", 0);
      double longitude = data.getDoubleExtra("longitude", 0);
      double radius = data.getDoubleExtra("radius", 0);

      String nameFromPicker = data.getStringExtra("name");
      EditText locationNameEditText = (EditText) viewGroup.findViewById(R.id.location_name_edit_text);
      String nameFromEditText = locationNameEditText.getText().toString();

      // A blank picker name keeps a name that is already typed, a non-blank picker name replaces
      // it, and when both are blank the name comes from reverse geocoding the picked point.
      // Example: picker name null and field "Office" leaves "Office".
      if ((nameFromPicker == null || "".equals(nameFromPicker)) && !"".equals(nameFromEditText)) {
        // preserve location name
      } else {
        if (nameFromPicker != null && !"".equals(nameFromPicker)) {
          locationNameEditText.setText(nameFromPicker);
        } else {
          AddressHelper.reverseGeocodeInto(triggerActivity, locationNameEditText, latitude, longitude);
        }
      }

      ((EditText) viewGroup.findViewById(R.id.latitude_longitude_edit_text)).setText(String.valueOf(latitude) + "," + String.valueOf(longitude));
      ((EditText) viewGroup.findViewById(R.id.radius_edit_text)).setText(String.valueOf(radius));
    }
  }

  @Override
  public Set getNames() {
    Set names = super.getNames();

    names.add("location_name");
    names.add("location");
    names.add("entering");
    names.add("exiting");

    return names;
  }
}
