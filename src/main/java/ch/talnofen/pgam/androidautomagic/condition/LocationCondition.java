/*
 * Decides whether the device is inside a circle around a configured point, or has just entered or
 * left it, and reports the decision to the flow. execute takes the location from the execution
 * variables, or else the newest last-known fix of any provider. It compares the distance with the
 * radius plus a margin based on the fix accuracy, and the margin depends on the side seen last
 * time. That side is kept in the inside field between executions. The settings are persisted by
 * writeXml and readXml and edited through initView, readView and onActivityResult together with
 * this package's listener classes.
 */
package ch.talnofen.pgam.androidautomagic.condition;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.ConditionActivity;
import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisclaimerType;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.ConditionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;
import ch.talnofen.pgam.androidautomagic.flow.Node;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.util.AddressHelper;
import ch.talnofen.pgam.androidautomagic.util.AppException;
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

/**
 * A condition tests if the user is near a certain location
 */
public class LocationCondition extends BaseCondition {

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(LocationCondition.class.getName());

    /**
     * Empty means unnamed, and buildDescription then shows the coordinates instead of a name.
     */
    @NotNull
    private String locationName = "";

    private double longitude;

    private double latitude;

    /**
     * Metres, because it is compared with the distance from Location.distanceBetween in execute.
     * initView also puts 100 into the form of a new condition.
     */
    private double radius = 100;

    /**
     * With entering on and exiting off by default, a new condition reports true only on arrival.
     */
    private boolean entering = true;

    private boolean exiting = false;

    /**
     * When set, the first evaluation only records whether the device is in or out and never
     * reports an entering or exiting transition.
     */
    private boolean ignoreInitialState = false;

    /**
     * User option, persisted as the "inside" element: report true on every evaluation that finds
     * the device inside, not only on transitions. It is distinct from the runtime field inside.
     */
    private boolean insideFlag = false;

    /**
     * Side decided by the previous execute. Null means not yet evaluated, which holds for a new
     * object or after readView. This value is never written to XML, and it selects the accuracy
     * margin in execute.
     */
    @Nullable
    private Boolean inside;

    /**
     * Most recent fix accepted by the accuracy filter in execute. Its accuracy is the baseline for
     * judging the next fix.
     */
    @Nullable
    private Location lastLocation;

    /**
     * Counts consecutive fixes the filter rejected. Once it exceeds 10, the next fix is accepted
     * whatever its accuracy.
     */
    private int inaccurateCount = 0;

    @Override
    public Disclaimer getHelpContext(@NotNull Context context) {
        // Informational note about location accuracy, taken from the string resources.
        return new Disclaimer(
                DisclaimerType.INFO,
                context.getString(R.string.location_accuracy_disclaimer));
    }

    @Override
    @NotNull
    public String getDefaultName(@NotNull Context context) {
        // Uses the stored settings. The view listeners pass live widget values to the same builder
        // instead.
        return buildDescription(context, insideFlag, entering, exiting, locationName, latitude, longitude, radius);
    }

    @NotNull
    final String buildDescription(@NotNull Context context, boolean pInside, boolean pEntering, boolean pExiting, String pLocationName, double pLatitude, double pLongitude, double pRadius) {
        StringBuilder in = new StringBuilder(128);
        if (pInside) {
            in.append(context.getString(R.string.condition_location_default_name_in));
        }
        if (pEntering) {
            if (in.length() > 0) {
                in.append(", ");
            }
            in.append(context.getString(R.string.condition_location_default_name_entering));
        }
        if (pExiting) {
            if (in.length() > 0) {
                in.append(", ");
            }
            in.append(context.getString(R.string.condition_location_default_name_exiting));
        }
        if (in.length() > 0) {
            in.append(' ');
        }
        String result;
        // A non-empty name selects the named format (prefix, name, radius), and an empty one the
        // coordinate format (prefix, latitude, longitude, radius). A null name is not equal to ""
        // and so also takes the named branch.
        if (!"".equals(pLocationName)) {
            result = context.getResources().getString(R.string.condition_location_named_default_name, in.toString(), pLocationName, pRadius);
        } else {
            result = context.getResources().getString(R.string.condition_location_default_name, in.toString(), pLatitude, pLongitude, pRadius);
        }
        return result;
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

    public boolean isIgnoreInitialState() {
        return ignoreInitialState;
    }

    public void setIgnoreInitialState(boolean ignoreInitialState) {
        this.ignoreInitialState = ignoreInitialState;
    }

    public boolean isInside() {
        return insideFlag;
    }

    public void setInside(boolean inside) {
        this.insideFlag = inside;
    }

    @Override
    public void execute(@NotNull Flow flow, FlowExecutionContext flowExecutionContext, @NotNull Connection connection,
                        @NotNull Node node, @NotNull ExecutionContext executionContext) {
        // A location already present in the execution variables is used as is. The providers are
        // queried only when it is absent.
        Location location = executionContext.getVariables().getLocation();
        Object service = executionContext.getActionManagerService().getSystemService(Context.LOCATION_SERVICE);
        // The cast assumes getSystemService returns a LocationManager for LOCATION_SERVICE.
        LocationManager locationManager = (LocationManager) service;
        if (location == null) {
            if (LOGGER.isLoggable(Level.INFO)) {
                LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Location is not available in execution context. Acquiring location from location manager.");
            }
            List<String> allProviders = locationManager.getAllProviders();
            // Keeps the newest of all providers' last-known fixes by timestamp and skips providers
            // without one. For example, a gps fix at time 1000 and a network fix at 5000 yield the
            // network fix whatever its accuracy.
            for (String provider : allProviders) {
                Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
                if (lastKnownLocation != null) {
                    if (location == null) {
                        location = lastKnownLocation;
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Location " + lastKnownLocation + " acquired from provider " + provider);
                        }
                    } else if (location.getTime() < lastKnownLocation.getTime()) {
                        location = lastKnownLocation;
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " More recent location " + lastKnownLocation + " acquired from provider " + provider);
                        }
                    }
                }
            }
            // No provider had any fix, so the condition ends with false and an error, and none of
            // the variables below are set.
            if (location == null) {
                if (LOGGER.isLoggable(Level.INFO)) {
                    LOGGER.log(Level.INFO, LogFormat.describeItem(flow, this) + " Could not determine location");
                }
                flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, false, new AppException("Could not determine location"), executionContext);
                return;
            }
        }

        // Writes the chosen location back so later nodes see the same fix, and publishes this
        // condition's location name.
        executionContext.getVariables().setLocation(location, null);
        executionContext.getVariables().set("location_name", locationName);

        // distanceBetween stores the distance in metres in element 0 and bearings in elements 1
        // and 2. Only the distance is used.
        float[] distanceResult = new float[3];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, distanceResult);
        double distance = distanceResult[0];

        float accuracy = location.getAccuracy();

        // Accuracy filter: a fix replaces lastLocation when its accuracy radius is below twice the
        // stored one, or when more than 10 fixes in a row were rejected. With 20 m stored, a 35 m
        // fix is accepted and resets the count, while a 50 m fix is rejected and counted.
        if (lastLocation == null) {
            lastLocation = location;
        } else if (accuracy < lastLocation.getAccuracy() * 2 || inaccurateCount > 10) {
            lastLocation = location;
            inaccurateCount = 0;
        } else {
            inaccurateCount ++;
        }

        // Margin added to the radius, chosen from the previous side to give hysteresis. With
        // radius 100 and accuracy 20, an unknown state uses 120 m. After being inside, the device
        // must be 140 m or more away to count as outside. After being outside, it must come within
        // 110 m to count as inside, so readings jittering near the edge do not flip the side on
        // every run.
        double innerFactor;
        if (inside == null) {
            innerFactor = accuracy;
        } else if (inside) {
            innerFactor = 2.0F * accuracy;
        } else {
            innerFactor = accuracy / 2;
        }

        boolean conditionResult;
        boolean newEntering;
        boolean newExiting;
        boolean newInside;

        if (distance < radius + innerFactor) {
            newInside = true;
        } else {
            newInside = false;
        }

        // First evaluation, so there is no previous side. Branches are tried in order and the
        // first match wins: entering beats exiting, which beats the inside option.
        if (inside == null) {
            // Only the side is recorded and neither transition is reported. The result is true
            // only when the inside option is set and the device is inside.
            if (ignoreInitialState) {
                if (entering && newInside) {
                    newEntering = false;
                    newExiting = false;
                    newInside = true;
                    inside = true;
                    conditionResult = false;
                } else if (exiting && !newInside) {
                    newEntering = false;
                    newExiting = false;
                    newInside = false;
                    inside = false;
                    conditionResult = false;
                } else if (insideFlag && newInside) {
                    newEntering = false;
                    newExiting = false;
                    newInside = true;
                    inside = true;
                    conditionResult = true;
                } else {
                    newEntering = false;
                    newExiting = false;
                    inside = newInside;
                    conditionResult = false;
                }
            } else {
                // Without ignoring the initial state, being inside counts as entering and being
                // outside as exiting. For example, entering on and already inside on the first run
                // gives true with entering set.
                if (entering && newInside) {
                    newEntering = true;
                    newExiting = false;
                    newInside = true;
                    inside = true;
                    conditionResult = true;
                } else if (exiting && !newInside) {
                    newEntering = false;
                    newExiting = true;
                    newInside = false;
                    inside = false;
                    conditionResult = true;
                } else if (insideFlag && newInside) {
                    newEntering = false;
                    newExiting = false;
                    newInside = true;
                    inside = true;
                    conditionResult = true;
                } else {
                    newEntering = false;
                    newExiting = false;
                    inside = newInside;
                    conditionResult = false;
                }
            }
        } else {
            //noinspection UnnecessaryUnboxing
            boolean previousInside = inside.booleanValue();
            // A transition needs the side to change: entering fires only from outside to inside,
            // and exiting only the reverse. Otherwise the inside option still yields true for each
            // evaluation inside, and every other case records the new side and yields false.
            if (!previousInside && entering && newInside) {
                newEntering = true;
                newExiting = false;
                newInside = true;
                inside = true;
                conditionResult = true;
            } else if (previousInside && exiting && !newInside) {
                newEntering = false;
                newExiting = true;
                newInside = false;
                inside = false;
                conditionResult = true;
            } else if (insideFlag && newInside) {
                newEntering = false;
                newExiting = false;
                newInside = true;
                inside = true;
                conditionResult = true;
            } else {
                newEntering = false;
                newExiting = false;
                inside = newInside;
                conditionResult = false;
            }
        }

        // Published for later nodes. Entering and exiting are true only on the evaluation that
        // detected the transition.
        executionContext.getVariables().set("entering", newEntering);
        executionContext.getVariables().set("exiting", newExiting);
        executionContext.getVariables().set("inside", newInside);

        // Hands over the decision with no error, through the same callback the no-location case
        // uses with false and an exception.
        flow.onConditionEnd(flowExecutionContext, connection, (ConditionNode) node, this, conditionResult, null, executionContext);
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer serializer) throws IOException {
        // Writes one element per setting. The runtime side, lastLocation and inaccurateCount are
        // not written. Tag names must stay in step with readXml.
        serializer.startTag("", "useDefaultName").text(String.valueOf(useDefaultName)).endTag("", "useDefaultName");
        serializer.startTag("", "name").text(name).endTag("", "name");
        serializer.startTag("", "locationName").text(locationName).endTag("", "locationName");
        serializer.startTag("", "latitude").text(String.valueOf(latitude)).endTag("", "latitude");
        serializer.startTag("", "longitude").text(String.valueOf(longitude)).endTag("", "longitude");
        serializer.startTag("", "radius").text(String.valueOf(radius)).endTag("", "radius");
        serializer.startTag("", "entering").text(String.valueOf(entering)).endTag("", "entering");
        serializer.startTag("", "exiting").text(String.valueOf(exiting)).endTag("", "exiting");
        serializer.startTag("", "ignoreInitialState").text(String.valueOf(ignoreInitialState)).endTag("", "ignoreInitialState");
        // This element holds the user option insideFlag, not the runtime field inside.
        serializer.startTag("", "inside").text(String.valueOf(insideFlag)).endTag("", "inside");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser xpp, @NotNull ImportState importState) throws IOException, XmlPullParserException {
        // Holds the element whose text is being read. It is cleared on each end tag so whitespace
        // between elements is assigned to nothing.
        String currentTagName = null;

        while (true) {
            int eventType = xpp.next();

            switch (eventType) {
                case XmlPullParser.START_TAG:
                    currentTagName = xpp.getName();
                    break;
                case XmlPullParser.END_TAG:
                    // Returns on the end tag of the enclosing condition element, leaving the
                    // parser on it. END_DOCUMENT below also ends the loop if that tag never comes.
                    if ("condition".equals(xpp.getName())) {
                        return;
                    }
                    currentTagName = null;
                    break;
                case XmlPullParser.TEXT:
                    String value = xpp.getText();
                    // Unknown element names are ignored. A missing or empty element produces no
                    // text for its setting, which keeps its current value, for example radius
                    // stays 100 on a new object.
                    if (currentTagName != null) {
                        if ("useDefaultName".equals(currentTagName)) {
                            // Boolean.parseBoolean yields true only for "true" in any case, and
                            // false for anything else.
                            this.useDefaultName = Boolean.parseBoolean(value);
                        } else if ("name".equals(currentTagName)) {
                            this.name = value;
                        } else if ("locationName".equals(currentTagName)) {
                            this.locationName = value;
                        } else if ("latitude".equals(currentTagName)) {
                            // Numeric text goes through parseDoubleOrDefault with 0 as the
                            // fallback argument.
                            this.latitude = NumberInputs.parseDoubleOrDefault(value, 0);
                        } else if ("longitude".equals(currentTagName)) {
                            this.longitude = NumberInputs.parseDoubleOrDefault(value, 0);
                        } else if ("radius".equals(currentTagName)) {
                            this.radius = NumberInputs.parseDoubleOrDefault(value, 0);
                        } else if ("entering".equals(currentTagName)) {
                            this.entering = Boolean.parseBoolean(value);
                        } else if ("exiting".equals(currentTagName)) {
                            this.exiting = Boolean.parseBoolean(value);
                        } else if ("ignoreInitialState".equals(currentTagName)) {
                            this.ignoreInitialState = Boolean.parseBoolean(value);
                        } else if ("inside".equals(currentTagName)) {
                            this.insideFlag = Boolean.parseBoolean(value);
                        }
                    }
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
            }
        }
    }

    @Override
    public void initView(@NotNull ConditionActivity conditionActivity, @NotNull ViewGroup parent, @Nullable Condition condition) {
        LayoutInflater inflater = (LayoutInflater) conditionActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the form into parent, so the findViewById lookups below search that layout.
        inflater.inflate(R.layout.condition_location, parent);

        EditText nameEditText = (EditText) parent.findViewById(R.id.location_name_edit_text);
        Button refreshButton = (Button) parent.findViewById(R.id.refresh_button);
        EditText latLngEditText = (EditText) parent.findViewById(R.id.latitude_longitude_edit_text);
        EditText radiusEditText = (EditText) parent.findViewById(R.id.radius_edit_text);
        CheckBox insideCheckBox = (CheckBox) parent.findViewById(R.id.inside_check_box);
        CheckBox enteringCheckBox = (CheckBox) parent.findViewById(R.id.entering_check_box);
        CheckBox exitingCheckBox = (CheckBox) parent.findViewById(R.id.exiting_check_box);
        CheckBox ignoreInitialStateCheckBox = (CheckBox) parent.findViewById(R.id.ignore_initial_state_check_box);

        // An existing location condition has its settings copied into the form. A new one gets the
        // last known location, if any, and a 100 m radius. Coordinates are written as "lat,lng",
        // the format readDoublePair reads back.
        if (condition instanceof LocationCondition) {
            LocationCondition locationCondition = (LocationCondition) condition;
            nameEditText.setText(locationCondition.getLocationName());
            latLngEditText.setText(locationCondition.getLatitude() + "," + locationCondition.getLongitude());
            radiusEditText.setText(String.valueOf(locationCondition.getRadius()));
            enteringCheckBox.setChecked(locationCondition.isEntering());
            exitingCheckBox.setChecked(locationCondition.isExiting());
            ignoreInitialStateCheckBox.setChecked(locationCondition.isIgnoreInitialState());
            insideCheckBox.setChecked(locationCondition.isInside());
        } else {
            Location lastKnownLocation = LocationTrigger.findLastKnownLocation(conditionActivity);
            if (lastKnownLocation != null) {
                latLngEditText.setText(lastKnownLocation.getLatitude() + "," + lastKnownLocation.getLongitude());
            }
            radiusEditText.setText("100");
        }

        // Both helpers wrap this instance. buildDescription uses only its arguments, so which
        // instance they wrap does not change the title.
        LocationTextWatcher textWatcher = new LocationTextWatcher(this, latLngEditText, conditionActivity, insideCheckBox, enteringCheckBox, exitingCheckBox, nameEditText, radiusEditText);
        LocationCheckedListener locationCheckedListener = new LocationCheckedListener(this, latLngEditText, conditionActivity, insideCheckBox, enteringCheckBox, exitingCheckBox, nameEditText, radiusEditText);

        // Listeners are attached after the form is filled, so the setText and setChecked calls
        // above do not trigger them. The explicit buildDescription call at the end sets the first
        // title instead.
        nameEditText.addTextChangedListener(textWatcher);
        latLngEditText.addTextChangedListener(textWatcher);
        radiusEditText.addTextChangedListener(textWatcher);

        // The ignore-initial-state box gets no listener because it does not appear in the title.
        insideCheckBox.setOnCheckedChangeListener(locationCheckedListener);
        enteringCheckBox.setOnCheckedChangeListener(locationCheckedListener);
        exitingCheckBox.setOnCheckedChangeListener(locationCheckedListener);

        Button pickLocationButton = (Button) parent.findViewById(R.id.pick_location_button);
        // The picker's reply comes back through onActivityResult below.
        pickLocationButton.setOnClickListener(new PickLocationClickListener(this, conditionActivity, latLngEditText, radiusEditText));

        refreshButton.setOnClickListener(new RefreshLocationClickListener(this, latLngEditText, conditionActivity, nameEditText));

        double[] result = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        conditionActivity.setConditionName(buildDescription(conditionActivity, insideCheckBox.isChecked(), enteringCheckBox.isChecked(), exitingCheckBox.isChecked(), nameEditText.getText().toString(), result[0], result[1], NumberInputs.readDouble(radiusEditText, 0)));
    }

    @Override
    public void readView(@NotNull ViewGroup parent) {
        // Copies every form value into the fields, with 0 fallbacks for coordinates and radius.
        EditText latLngEditText = (EditText) parent.findViewById(R.id.latitude_longitude_edit_text);
        double[] result = NumberInputs.readDoublePair(latLngEditText, 0, 0);
        setLocationName(((EditText) parent.findViewById(R.id.location_name_edit_text)).getText().toString());
        setLatitude(result[0]);
        setLongitude(result[1]);
        setRadius(NumberInputs.readDouble((EditText) parent.findViewById(R.id.radius_edit_text), 0));
        setEntering(((CheckBox) parent.findViewById(R.id.entering_check_box)).isChecked());
        setExiting(((CheckBox) parent.findViewById(R.id.exiting_check_box)).isChecked());
        setIgnoreInitialState(((CheckBox) parent.findViewById(R.id.ignore_initial_state_check_box)).isChecked());
        setInside(((CheckBox) parent.findViewById(R.id.inside_check_box)).isChecked());
        // Discards the runtime side so the next execute treats its evaluation as the first one,
        // applying ignoreInitialState again.
        inside = null;
    }

    @Override
    public void onActivityResult(@NotNull ConditionActivity conditionActivity, @NotNull ViewGroup parentView, int requestCode, int resultCode, @Nullable Intent intent) {
        // 123 is the request code PickLocationClickListener passes to startActivityForResult.
        // Other codes, results other than RESULT_OK and replies without data are ignored.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                // Missing extras read as 0.
                double latitude = intent.getDoubleExtra("latitude", 0);
                double longitude = intent.getDoubleExtra("longitude", 0);
                double radius = intent.getDoubleExtra("radius", 0);
                String newLocationName = intent.getStringExtra("name");
                EditText nameEditText = (EditText) parentView.findViewById(R.id.location_name_edit_text);
                String locationName = nameEditText.getText().toString();

                // When the picker returns no name and the field is empty, the address of the
                // picked point is reverse-geocoded into the field. A picked name replaces the
                // typed one, and a typed name alone is kept.
                if ((newLocationName == null || "".equals(newLocationName)) && "".equals(locationName)) {
                    AddressHelper.reverseGeocodeInto(conditionActivity, nameEditText, latitude, longitude);
                } else {
                    if (newLocationName != null && !"".equals(newLocationName)) {
                        nameEditText.setText(newLocationName);
                    }
                }

                EditText latLngEditText = (EditText) parentView.findViewById(R.id.latitude_longitude_edit_text);
                // These fields carry LocationTextWatcher from initView, so setting them updates
                // the title to the picked values.
                latLngEditText.setText(latitude + "," + longitude);

                EditText radiusEditText = (EditText) parentView.findViewById(R.id.radius_edit_text);
                radiusEditText.setText(String.valueOf(radius));
            }
        }
    }

    @Override
    public Set getNames() {
        // Extends the base class's variable names with the location-related ones.
        Set result = super.getNames();
        result.add("location_name");
        result.add("location");
        result.add("location_accuracy");
        result.add("entering");
        result.add("exiting");
        return result;
    }
}
