/*
 * Runs flows with the device's location on a fixed schedule. onStart registers the trigger as a
 * location listener for the chosen provider and interval. With enforceFrequency off, each accepted
 * fix runs the flows directly; with it on, fixes are only stored in lastLocation and a separate
 * clock runs the flows with the latest stored fix. That clock is a Timer posting to a main-looper
 * Handler for intervals under ten seconds, and a repeating wake-up alarm handled in
 * handleBroadcast otherwise. onStop undoes whichever path was set up, and the settings round-trip
 * through XML and an editor view whose provider list showTriggerInfo stores for populateView.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import ch.talnofen.pgam.androidautomagic.R;
import ch.talnofen.pgam.androidautomagic.TriggerActivity;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisclaimerType;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.logging.LogFormat;
import ch.talnofen.pgam.androidautomagic.persistence.ImportState;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;
import ch.talnofen.pgam.androidautomagic.service.BroadcastHandler;
import ch.talnofen.pgam.androidautomagic.util.CompactStringBuilder;
import ch.talnofen.pgam.androidautomagic.util.Duration;
import ch.talnofen.pgam.androidautomagic.util.LocalizedText;
import ch.talnofen.pgam.androidautomagic.util.NumberInputs;
import ch.talnofen.pgam.androidautomagic.util.SimpleTextWatcher;
import ch.talnofen.pgam.androidautomagic.util.WakeLockTracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Acts as its own LocationListener and BroadcastHandler, so the same instance receives fixes and
 * alarm intents and must be deregistered from both in onStop.
 */
public class PeriodicLocationUpdateTrigger extends AbstractTrigger implements LocationListener, BroadcastHandler {

    @NonNls
    @NotNull
    static final Logger logger = Logger.getLogger(PeriodicLocationUpdateTrigger.class.getName());
    @NotNull
    private String provider = LocationManager.NETWORK_PROVIDER;
    /**
     * Interval in milliseconds: 5 * 60 * 1000 = 300000 ms, five minutes. It is the minimum time
     * for location updates and also the period of the timer or alarm when enforceFrequency is set.
     */
    private long frequency = 5 * 60 * 1000;
    /**
     * When true, fixes only refresh lastLocation and the timer or alarm decides when flows run;
     * when false, every accepted fix runs flows at whatever rate the provider delivers.
     */
    private boolean enforceFrequency = true;
    private boolean minimumAccuracyEnabled = false;
    /**
     * Meters, compared with Location.getAccuracy() only while minimumAccuracyEnabled is true; a
     * fix reporting more than this radius is ignored.
     */
    private int minimumAccuracy = 500;

    /**
     * Raw provider names from the last showTriggerInfo call, in the same order as the spinner
     * entries, so a spinner position indexes this list. It stays null until the editor has been
     * shown.
     */
    @Nullable
    private List providers;
    @Nullable
    private Timer timer;
    @Nullable
    private WakeLockTracker wakeLockHolder;
    /**
     * Volatile because the Timer thread reads it while onStop may clear it on another thread; the
     * timer task copies it to a local before use.
     */
    @Nullable
    volatile Handler handler;
    /**
     * Latest fix accepted in enforce mode; read by the timer's posted runnable and by
     * handleBroadcast, which skip execution while it is still null.
     */
    @Nullable
    Location lastLocation;
    /**
     * Set only on the alarm path so onStop can cancel both the alarm and the PendingIntent.
     */
    @Nullable
    private PendingIntent pendingIntent;

    @Override
    public Disclaimer createEditor(@NotNull Context context) {
        return new Disclaimer(DisclaimerType.INFO, context.getString(R.string.location_accuracy_disclaimer));
    }

    @Override
    @NotNull
    public String getDescription(@NotNull Context context) {
        return describe(context, provider, frequency, enforceFrequency);
    }

    /**
     * Takes explicit values instead of reading the fields, so the editor can preview a name from
     * unsaved inputs. For a provider named gps the string key is LocationProvider.gps, and with
     * enforceFrequency false the extra desired text is inserted; with it true an empty string goes
     * in its place.
     */
    @NotNull
    final String describe(@NotNull Context context, @NotNull String provider, long frequency, boolean enforceFrequency) {
        String desired = enforceFrequency ? "" : context.getResources().getString(R.string.trigger_periodic_location_update_default_name_desired);
        return context.getResources().getString(
                R.string.trigger_periodic_location_update_default_name,
                LocalizedText.translate("LocationProvider." + provider),
                desired,
                Duration.format(frequency)
        );
    }

    @NotNull
    public String getProvider() {
        return provider;
    }

    public void setProvider(@NotNull String provider) {
        this.provider = provider;
    }

    public long getFrequency() {
        return frequency;
    }

    public void setFrequency(long frequency) {
        this.frequency = frequency;
    }

    public boolean isEnforceFrequency() {
        return enforceFrequency;
    }

    public void setEnforceFrequency(boolean enforceFrequency) {
        this.enforceFrequency = enforceFrequency;
    }

    public boolean isMinimumAccuracyEnabled() {
        return minimumAccuracyEnabled;
    }

    public void setMinimumAccuracyEnabled(boolean minimumAccuracyEnabled) {
        this.minimumAccuracyEnabled = minimumAccuracyEnabled;
    }

    public int getMinimumAccuracy() {
        return minimumAccuracy;
    }

    public void setMinimumAccuracy(int minimumAccuracy) {
        this.minimumAccuracy = minimumAccuracy;
    }

    @Override
    public String toString() {
        return "TriggerPeriodicLocationUpdate{" +
                "provider='" + provider + '\'' +
                ", frequency=" + frequency +
                ", enforceFrequency=" + enforceFrequency +
                ", allProviders=" + providers +
                '}';
    }

    @Override
    public void onStart(@NotNull final ActionManagerService service) {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        service.addIntentListener(this);

        // A minimum distance of 0 means only time limits updates. Android treats the minimum time
        // as a hint, so fixes may not arrive exactly every frequency milliseconds, which is why
        // enforce mode adds its own clock.
        locationManager.requestLocationUpdates(provider, frequency, 0, this);

        if (enforceFrequency) {
            // Below 10000 ms an in-process Timer is used; at 10000 ms or more an AlarmManager
            // alarm is used. For example, 5000 takes the timer path and the default 300000 takes
            // the alarm path.
            if (frequency < 10 * 1000) {
                // Posting through a main-looper Handler moves flow execution off the Timer's own
                // thread onto the service's main thread.
                handler = new Handler(service.getMainLooper());

                PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                WakeLockTracker wakeLockHolder = new WakeLockTracker(
                        service, powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PeriodicLocationUpdateTrigger.class.getSimpleName()),
                        PeriodicLocationUpdateTrigger.class.getSimpleName());
                // The partial wake lock is held for as long as the timer runs and is only released
                // in onStop; it keeps the CPU running so the Timer keeps firing while the screen
                // is off.
                wakeLockHolder.acquire();

                this.wakeLockHolder = wakeLockHolder;

                Timer timer = new Timer("TriggerPeriodicLocationUpdate");
                // The first run comes one interval after start and then repeats every interval;
                // with 5000 ms that is at 5 s, 10 s, 15 s and so on.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Reading the field once into a local means a concurrent onStop that
                        // clears it cannot turn the null check and the post into two different
                        // values.
                        Handler handler = PeriodicLocationUpdateTrigger.this.handler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Runs flows with the most recent stored fix, so a fix can be
                                    // reused across several ticks if no newer one arrived; before
                                    // the first fix the tick is only logged.
                                    if (lastLocation != null) {
                                        executeFlows(service, lastLocation);
                                    } else {
                                        if (logger.isLoggable(Level.INFO)) {
                                            logger.log(Level.INFO, LogFormat.triggerToString(PeriodicLocationUpdateTrigger.this) + " location not available yet. Execution skipped.");
                                        }
                                    }
                                }
                            });
                        }
                    }
                }, frequency, frequency);

                if (logger.isLoggable(Level.INFO)) {
                    logger.log(Level.INFO, LogFormat.triggerToString(this) + " Location update timer started");
                }
                this.timer = timer;
            } else {
                AlarmManager alarmManager = (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);

                Intent intent = createTriggerIntent();
                // The request code comes from the display text's hash. PendingIntent matching
                // ignores intent extras, so the request code is what separates alarms of triggers
                // with different display texts, and FLAG_CANCEL_CURRENT replaces an earlier
                // matching PendingIntent.
                pendingIntent = PendingIntent.getService(service, getDisplayText().hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
                // RTC_WAKEUP uses wall-clock time and wakes the device; the first alarm fires one
                // interval from now and then repeats every interval.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + frequency, frequency, pendingIntent);
            }
        }

        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormat.triggerToString(this) + " registered");
        }
    }

    @NotNull
    private Intent createTriggerIntent() {
        Intent intent = new Intent("ch.talnofen.pgam.androidautomagic.intent.action.TRIGGER_LOCATION_UPDATE");
        intent.setComponent(new ComponentName("ch.talnofen.pgam.androidautomagic", ActionManagerService.class.getName()));
        intent.putExtra("trigger.source", getDisplayText());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_FROM_BACKGROUND);
        return intent;
    }

    @Override
    public void onStop(@NotNull final ActionManagerService service) {
        LocationManager locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        service.removeIntentListener(this);

        if (timer != null) {
            // Cancelling the timer stops further ticks; nulling the handler afterwards stops any
            // tick already running from posting a new runnable.
            timer.cancel();
            timer = null;
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.triggerToString(this) + " Location update timer stopped");
            }
        }
        if (wakeLockHolder != null) {
            wakeLockHolder.release(true);
            wakeLockHolder = null;
        }
        if (handler != null) {
            handler = null;
        }
        if (pendingIntent != null) {
            ((AlarmManager) service.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
            pendingIntent = null;
        }


        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, LogFormat.triggerToString(this) + " deregistered");
        }
    }

    @Override
    public boolean handleBroadcast(@NotNull final ActionManagerService service, BroadcastReceiver broadcastReceiver, @NotNull Intent intent) {
        boolean handled = false;

        Intent matchingIntent = createTriggerIntent();
        if (matchingIntent.getAction().equals(intent.getAction()) &&
                matchingIntent.getStringExtra("trigger.source").equals(intent.getStringExtra("trigger.source"))) {

            if (!isActive()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormat.triggerToString(this) + " not enabled -> not processing");
                }
            } else {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, LogFormat.triggerToString(this) + " action matches, executing flows");
                }

                // Like the timer path, this uses the stored fix rather than requesting a new one,
                // so no flows run until at least one accepted fix has arrived.
                if (lastLocation != null) {
                    executeFlows(service, lastLocation);
                } else {
                    if (logger.isLoggable(Level.INFO)) {
                        logger.log(Level.INFO, LogFormat.triggerToString(this) + " location not available yet. Execution skipped.");
                    }
                }
                handled = true;
            }
        }

        return handled;

    }

    @NotNull
    @Override
    public String[] getIntentActions() {
        // No intent actions are declared; alarm intents are recognized in handleBroadcast by
        // comparing the action and source extra.
        return NO_NAMES;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!isActive()) {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.triggerToString(this) + " not enabled -> not processing");
            }
            return;
        }

        if (minimumAccuracyEnabled && location.getAccuracy() > minimumAccuracy) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, LogFormat.triggerToString(this) + " location accuracy (" + location.getAccuracy() + "m) " +
                        "is not good enough (needs to be <=" + minimumAccuracy + "m)");
            }
            return;
        }

        // Fixes arrive without a service reference, so the shared holder supplies it; when it
        // returns null the fix is dropped, even in enforce mode where it would only have been
        // stored.
        ActionManagerService service = ActionManagerServiceHolder.instance.getService();
        if (service != null) {
            if (enforceFrequency) {
                lastLocation = location;
            } else {
                executeFlows(service, location);
            }
        } else {
            if (logger.isLoggable(Level.INFO)) {
                logger.log(Level.INFO, LogFormat.triggerToString(this) + " no action manager set");
            }
        }
    }

    private void executeFlows(final @NotNull ActionManagerService service, @NotNull Location location) {
        // Each run gets a new ExecutionContext built on the service's global variables, with the
        // fix placed into its variables before execute starts the flows.
        ExecutionContext context = new ExecutionContext(service, this, service.getGlobalVariables());
        context.getVariables().setLocation(location, null);

        execute(context, this);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // do nothing
    }

    @Override
    public void onProviderEnabled(String provider) {
        // do nothing
    }

    @Override
    public void onProviderDisabled(String provider) {
        // do nothing
    }

    @Override
    public void writeXml(@NotNull ActionManagerService service, @NotNull XmlSerializer out) throws IOException {
        // The useDefaultName tag holds the enabled field and the enabled tag holds active.
        // readXml reads them back in the same pairing, so both must be changed together.
        out.startTag("", "useDefaultName").text(String.valueOf(enabled)).endTag("", "useDefaultName");
        // Tag names must match the strings readXml compares against; the order in which they are
        // written does not matter to readXml.
        out.startTag("", "name").text(name).endTag("", "name");
        out.startTag("", "enabled").text(String.valueOf(active)).endTag("", "enabled");
        out.startTag("", "provider").text(String.valueOf(provider)).endTag("", "provider");
        // Written as a plain number of milliseconds, not in the Duration format used by the
        // editor.
        out.startTag("", "frequency").text(String.valueOf(frequency)).endTag("", "frequency");
        out.startTag("", "enforceFrequency").text(String.valueOf(enforceFrequency)).endTag("", "enforceFrequency");
        out.startTag("", "minimumAccuracyEnabled").text(String.valueOf(minimumAccuracyEnabled)).endTag("", "minimumAccuracyEnabled");
        out.startTag("", "minimumAccuracy").text(String.valueOf(minimumAccuracy)).endTag("", "minimumAccuracy");
    }

    @Override
    public void readXml(@NotNull ActionManagerService service, @NotNull XmlPullParser in, @NotNull ImportState importSate) throws IOException, XmlPullParserException {
        // current holds the name of the tag whose text is expected. Resetting it on every end tag
        // stops whitespace between tags from being taken as a value. Unknown tags are skipped, and
        // a tag that is missing or has an empty body leaves the field at its current value,
        // because an empty element produces no TEXT event.
        String current = null;
        while (true) {
            int eventType = in.next();
            if (eventType == XmlPullParser.START_TAG) {
                current = in.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reading stops at the closing trigger tag, so the parser is left positioned for
                // whatever follows this trigger in the document.
                if ("trigger".equals(in.getName())) {
                    break;
                }
                current = null;
            } else if (eventType == XmlPullParser.TEXT) {
                String value = in.getText();
                if (current != null) {
                    if ("useDefaultName".equals(current)) {
                        // Boolean.parseBoolean yields true only for the text true, in any letter
                        // case; any other text gives false.
                        enabled = Boolean.parseBoolean(value);
                    } else if ("name".equals(current)) {
                        name = value;
                    } else if ("enabled".equals(current)) {
                        active = Boolean.parseBoolean(value);
                    } else if ("provider".equals(current)) {
                        provider = value;
                    } else if ("frequency".equals(current)) {
                        // 300000 ms is passed as the fallback, the same five-minute value as the
                        // field's default.
                        frequency = NumberInputs.parseLongOrDefault(value, 5 * 60 * 1000L);
                    } else if ("enforceFrequency".equals(current)) {
                        enforceFrequency = Boolean.parseBoolean(value);
                    } else if ("minimumAccuracyEnabled".equals(current)) {
                        minimumAccuracyEnabled = Boolean.parseBoolean(value);
                    } else if ("minimumAccuracy".equals(current)) {
                        // 500 m is passed as the fallback, matching the field's default.
                        minimumAccuracy = NumberInputs.parseIntOrDefault(value, 500);
                    }
                }
            } else if (eventType == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
    }

    @Override
    public void showTriggerInfo(final @NotNull TriggerActivity activity, final @NotNull ViewGroup container, final @Nullable Trigger trigger) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        final List allProviders = locationManager.getAllProviders();
        providers = allProviders;

        List<String> allProvidersReadable = new ArrayList<String>();
        for (Object provider : allProviders) {
            String providerName = (String) provider;
            // Providers with a translation are shown by their translated label; the rest appear by
            // raw name and have their details logged, while providers keeps the raw names in the
            // same order.
            if (LocalizedText.hasTranslation("LocationProvider." + providerName)) {
                allProvidersReadable.add(LocalizedText.translate("LocationProvider." + providerName));
            } else {
                allProvidersReadable.add(providerName);
                logProviderDetails(locationManager, providerName);
            }

        }

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.trigger_periodic_location_update, container);

        final Spinner providersSpinner = (Spinner) container.findViewById(R.id.location_provider_spinner);
        ArrayAdapter<String> providersAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, allProvidersReadable);
        providersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providersSpinner.setAdapter(providersAdapter);

        final EditText frequencyEditText = (EditText) container.findViewById(R.id.frequency_edit_text);
        final CheckBox enforceFrequencyCheckBox = (CheckBox) container.findViewById(R.id.enforce_frequency_check_box);
        final CheckBox locationFixAccuracyEnabledCheckBox = (CheckBox) container.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box);
        final EditText locationFixAccuracyEditText = (EditText) container.findViewById(R.id.minimum_location_fix_accuracy_edit_text);

        if (trigger instanceof PeriodicLocationUpdateTrigger) {
            PeriodicLocationUpdateTrigger plut = (PeriodicLocationUpdateTrigger) trigger;
            // Looked up among raw names, not labels. If the saved provider no longer exists the
            // spinner keeps its first entry, and that entry is what populateView will save.
            int currentProviderIndex = allProviders.indexOf(plut.getProvider());
            if (currentProviderIndex != -1) {
                providersSpinner.setSelection(currentProviderIndex);
            }
            frequencyEditText.setText(Duration.format(plut.getFrequency()));
            enforceFrequencyCheckBox.setChecked(plut.isEnforceFrequency());
            locationFixAccuracyEnabledCheckBox.setChecked(plut.isMinimumAccuracyEnabled());
            locationFixAccuracyEditText.setText(String.valueOf(plut.getMinimumAccuracy()));
        } else {
            // These defaults mirror the field initializers: five minutes, enforced, accuracy
            // filter off with a limit of 500 m.
            frequencyEditText.setText(Duration.format(5 * 60 * 1000L));
            enforceFrequencyCheckBox.setChecked(true);
            locationFixAccuracyEnabledCheckBox.setChecked(false);
            locationFixAccuracyEditText.setText(String.valueOf(500));
        }

        // Sets the starting enabled state; the check box listener below keeps it in step
        // afterwards.
        locationFixAccuracyEditText.setEnabled(locationFixAccuracyEnabledCheckBox.isChecked());

        // Each of the spinner, frequency text and enforce check box listeners recomputes the
        // default name from all three current inputs, so changing any one of them refreshes the
        // preview.
        providersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
                activity.setDefaultName(describe(activity, (String) allProviders.get(providersSpinner.getSelectedItemPosition()),
                        NumberInputs.readLong(frequencyEditText, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked()));
            }

            @Override
            public void onNothingSelected(AdapterView adapterView) {
                // do nothing
            }
        });

        frequencyEditText.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                activity.setDefaultName(describe(activity, (String) allProviders.get(providersSpinner.getSelectedItemPosition()),
                        NumberInputs.readLong(frequencyEditText, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked()));
            }
        });

        enforceFrequencyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                activity.setDefaultName(describe(activity, (String) allProviders.get(providersSpinner.getSelectedItemPosition()),
                        NumberInputs.readLong(frequencyEditText, 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked()));
            }
        });

        locationFixAccuracyEnabledCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                locationFixAccuracyEditText.setEnabled(locationFixAccuracyEnabledCheckBox.isChecked());
            }
        });

        // Sets the name once at build time, parsing the text that Duration.format just wrote, with
        // 300000 ms as the fallback; later changes go through the listeners, which use
        // NumberInputs.readLong.
        activity.setDefaultName(describe(activity, (String) allProviders.get(providersSpinner.getSelectedItemPosition()),
                NumberInputs.parseDurationOrDefault(frequencyEditText.getText().toString(), 5 * 60 * 1000L), enforceFrequencyCheckBox.isChecked()));
    }

    /**
     * Diagnostic only: output goes to FINE level, and any exception is caught and logged so
     * building the editor continues.
     */
    private void logProviderDetails(LocationManager locationManager, String provider) {
        try {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Unknown location provider found: " + provider);
            }
            LocationProvider locationProvider = locationManager.getProvider(provider);
            if (locationProvider != null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Class: " + locationProvider.getClass().getName());
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Details: " + CompactStringBuilder.toCompactString(locationProvider));
                }
            }
        } catch (Exception e) {
            if (logger.isLoggable(Level.SEVERE)) {
                logger.log(Level.SEVERE, "Could not get information of unknown location provider", e);
            }
        }
    }

    @Override
    public void populateView(@NotNull ViewGroup container) {
        if (providers != null) {
            Spinner providersSpinner = (Spinner) container.findViewById(R.id.location_provider_spinner);
            setProvider((String) providers.get(providersSpinner.getSelectedItemPosition()));
        }
        EditText frequencyEditText = (EditText) container.findViewById(R.id.frequency_edit_text);
        setFrequency(NumberInputs.readLong(frequencyEditText, 5 * 60 * 1000L));
        CheckBox enforceFrequencyCheckBox = (CheckBox) container.findViewById(R.id.enforce_frequency_check_box);
        setEnforceFrequency(enforceFrequencyCheckBox.isChecked());
        CheckBox locationFixAccuracyEnabledCheckBox = (CheckBox) container.findViewById(R.id.minimum_location_fix_accuracy_enabled_check_box);
        setMinimumAccuracyEnabled(locationFixAccuracyEnabledCheckBox.isChecked());
        EditText locationFixAccuracyEditText = (EditText) container.findViewById(R.id.minimum_location_fix_accuracy_edit_text);
        setMinimumAccuracy(NumberInputs.readInt(locationFixAccuracyEditText, 500));
    }

    @Override
    public Set getNames() {
        Set result = super.getNames();

        result.add("location");
        result.add("location_accuracy");
        result.add("location_altitude");
        result.add("location_bearing");
        result.add("location_speed");

        return result;
    }
}
