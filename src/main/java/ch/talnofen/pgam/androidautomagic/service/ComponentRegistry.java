/*
 * Maps trigger, condition and action classes to a key and to an English and a German display name,
 * in both directions, so a stored key can be turned back into a class and classes can be listed by
 * name. The single eager instance fills eighteen LinkedHashMaps in its private constructor through
 * the three register methods, and each call writes six maps at once. The getters hand out the
 * internal maps themselves, in registration order. The localized getters pick the German or
 * English map anew on each call from the JVM default locale.
 */
package ch.talnofen.pgam.androidautomagic.service;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.ActionGleeoExportToFilesystem;
import ch.talnofen.pgam.androidautomagic.action.ActionStartRecordingVideo;
import ch.talnofen.pgam.androidautomagic.action.AudioRecordAction;
import ch.talnofen.pgam.androidautomagic.action.DoNothingAction;
import ch.talnofen.pgam.androidautomagic.action.GleeoStartRecordingAction;
import ch.talnofen.pgam.androidautomagic.action.GleeoStopRecordingAction;
import ch.talnofen.pgam.androidautomagic.action.InputDialogAction;
import ch.talnofen.pgam.androidautomagic.action.NotificationScreenAction;
import ch.talnofen.pgam.androidautomagic.action.NotificationStatusBarAction;
import ch.talnofen.pgam.androidautomagic.action.SleepAction;
import ch.talnofen.pgam.androidautomagic.action.SoundAction;
import ch.talnofen.pgam.androidautomagic.action.SpeechOutputAction;
import ch.talnofen.pgam.androidautomagic.action.VibrateAction;
import ch.talnofen.pgam.androidautomagic.action.WriteToLogAction;
import ch.talnofen.pgam.androidautomagic.condition.AskUserCondition;
import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.condition.DoNothingCondition;
import ch.talnofen.pgam.androidautomagic.condition.FlowCondition;
import ch.talnofen.pgam.androidautomagic.condition.GleeoRecordingCondition;
import ch.talnofen.pgam.androidautomagic.condition.LocationCondition;
import ch.talnofen.pgam.androidautomagic.condition.LocationEnteringCondition;
import ch.talnofen.pgam.androidautomagic.condition.TimeRangeCondition;
import ch.talnofen.pgam.androidautomagic.trigger.CalendarTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.GleeoRecordingStoppedTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.GlobalVariableTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.LocationTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.NamedVariable;
import ch.talnofen.pgam.androidautomagic.trigger.NotificationDisplayedTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.PeriodicLocationUpdateTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.PeriodicTimerTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.TimeRecorderStartTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.TimeTrigger;
import ch.talnofen.pgam.androidautomagic.trigger.Trigger;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class ComponentRegistry {

  /**
   * Created when the class loads, and it is the only call to the private constructor, so the maps
   * are filled once, before any getter can be reached.
   */
  @SuppressWarnings({"MismatchedQueryAndUpdateOfCollection", "UtilityClassWithoutPrivateConstructor"})
  @NotNull
  public static final ComponentRegistry instance = new ComponentRegistry();

  // triggers

  @NotNull
  private LinkedHashMap<String, Class<? extends Trigger>> triggerClassesByKey = new LinkedHashMap<String, Class<? extends Trigger>>();

  /**
   * These are the display-name-to-class maps behind the localized getters. If two triggers shared
   * a name, only the later class would remain here while both stayed in the class-to-name map.
   */
  @NotNull
  private LinkedHashMap<String, Class<? extends Trigger>> triggerClassesByEnglishName = new LinkedHashMap<String, Class<? extends Trigger>>();

  @NotNull
  private LinkedHashMap<String, Class<? extends Trigger>> triggerClassesByGermanName = new LinkedHashMap<String, Class<? extends Trigger>>();

  /**
   * This is the reverse of triggerClassesByKey and is filled in the same register call. get with a
   * class that was never registered returns null.
   */
  @NotNull
  private LinkedHashMap<Class<?>, String> triggerKeysByClass = new LinkedHashMap<Class<?>, String>();

  /**
   * These class-to-name maps stay the exact inverse of the two name-to-class maps above only while
   * names within triggers are unique.
   */
  @NotNull
  private LinkedHashMap<Class<?>, String> triggerEnglishNamesByClass = new LinkedHashMap<Class<?>, String>();

  @NotNull
  private LinkedHashMap<Class<?>, String> triggerGermanNamesByClass = new LinkedHashMap<Class<?>, String>();

  // conditions

  @NotNull
  private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByKey = new LinkedHashMap<String, Class<? extends Condition>>();

  /**
   * Conditions use the same six-map layout as triggers, filled only by registerCondition.
   */
  @NotNull
  private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByEnglishName = new LinkedHashMap<String, Class<? extends Condition>>();

  @NotNull
  private LinkedHashMap<String, Class<? extends Condition>> conditionClassesByGermanName = new LinkedHashMap<String, Class<? extends Condition>>();

  @NotNull
  private LinkedHashMap<Class<?>, String> conditionKeysByClass = new LinkedHashMap<Class<?>, String>();

  @NotNull
  private LinkedHashMap<Class<?>, String> conditionEnglishNamesByClass = new LinkedHashMap<Class<?>, String>();

  @NotNull
  private LinkedHashMap<Class<?>, String> conditionGermanNamesByClass = new LinkedHashMap<Class<?>, String>();

  // actions

  @NotNull
  private LinkedHashMap<String, Class<? extends Action>> actionClassesByKey = new LinkedHashMap<String, Class<? extends Action>>();

  /**
   * Actions use the same six-map layout, filled only by registerAction.
   */
  @NotNull
  private LinkedHashMap<String, Class<? extends Action>> actionClassesByEnglishName = new LinkedHashMap<String, Class<? extends Action>>();

  @NotNull
  private LinkedHashMap<String, Class<? extends Action>> actionClassesByGermanName = new LinkedHashMap<String, Class<? extends Action>>();

  @NotNull
  private LinkedHashMap<Class<?>, String> actionKeysByClass = new LinkedHashMap<Class<?>, String>();

  @NotNull
  private LinkedHashMap<Class<?>, String> actionEnglishNamesByClass = new LinkedHashMap<Class<?>, String>();

  @NotNull
  private LinkedHashMap<Class<?>, String> actionGermanNamesByClass = new LinkedHashMap<Class<?>, String>();

  /**
   * The order of the calls below becomes the iteration order of every map, because LinkedHashMap
   * keeps first-insertion order. Putting an existing key again replaces the value but keeps the
   * old position.
   */
  @SuppressWarnings("ConstantConditions")
  private ComponentRegistry() {

    // triggers

    registerTrigger(TimeTrigger.class, "time", "Time", "Zeit");
    // Keys only need to be unique within a kind. "location" is also a condition key below, and
    // this causes no clash because trigger and condition maps are separate.
    registerTrigger(LocationTrigger.class, "location", "Location", "Standort");
    registerTrigger(PeriodicTimerTrigger.class, "periodic_timer", "Periodic Timer", "Periodischer Timer");
    // The same word serves both languages. Each name map still gets its own entry, so looking up
    // "Shortcut" works under either locale.
    registerTrigger(NamedVariable.class, "shortcut", "Shortcut", "Shortcut");
    registerTrigger(CalendarTrigger.class, "calendar", "Calendar", "Kalender");
    registerTrigger(TimeRecorderStartTrigger.class, "gleeo_recording_started", "Gleeo Recording Started", "Gleeo Aufzeichnung gestartet");
    registerTrigger(GleeoRecordingStoppedTrigger.class, "gleeo_recording_stopped", "Gleeo Recording Stopped", "Gleeo Aufzeichnung gestoppt");
    registerTrigger(GlobalVariableTrigger.class, "global_variable", "Global Variable", "Globale Variable");
    registerTrigger(NotificationDisplayedTrigger.class, "notification_status_bar_displayed", "Notification on Statusbar Displayed", "Benachrichtigung in Statusbar angezeigt");
    registerTrigger(PeriodicLocationUpdateTrigger.class, "periodic_location_update", "Periodic Location Update", "Periodische Standortaktualisierung");

    // conditions

    registerCondition(DoNothingCondition.class, "do_nothing", "", "");
    registerCondition(TimeRangeCondition.class, "time_range", "Time Range", "Zeitbereich");
    registerCondition(LocationCondition.class, "location", "Location", "Standort");
    registerCondition(LocationEnteringCondition.class, "location_entering", "Location Entering", "Standort Ankunft");
    registerCondition(AskUserCondition.class, "confirmation_dialog", "Confirmation Dialog", "Bestätigungsdialog");
    registerCondition(GleeoRecordingCondition.class, "gleeo_recording", "Gleeo is Recording", "Gleeo Aufzeichnung läuft");
    registerCondition(FlowCondition.class, "flow_enabled", "Flow Enabled", "Flow aktiviert");

    // actions

    registerAction(DoNothingAction.class, "do_nothing", "", "");
    registerAction(ActionGleeoExportToFilesystem.class, "gleeo_export_to_filesystem", "Gleeo Filesystem Export", "Gleeo Dateisystem Export");
    registerAction(GleeoStartRecordingAction.class, "gleeo_start_recording", "Gleeo Start Recording", "Gleeo Start Aufzeichnung");
    registerAction(GleeoStopRecordingAction.class, "gleeo_stop_recording", "Gleeo Stop Recording", "Gleeo Stop Aufzeichnung");
    registerAction(NotificationScreenAction.class, "notification_screen", "Notification on Screen", "Benachrichtigung auf Bildschirm");
    registerAction(NotificationStatusBarAction.class, "notification_status_bar", "Notification on Statusbar", "Benachrichtigung in Statusbar");
    registerAction(VibrateAction.class, "vibrate", "Vibrate", "Vibrieren");
    registerAction(SoundAction.class, "sound", "Sound", "Sound");
    registerAction(SleepAction.class, "sleep", "Sleep", "Pause");
    registerAction(WriteToLogAction.class, "write_to_log", "Write to Log", "In Log schreiben");
    registerAction(InputDialogAction.class, "input_dialog", "Input Dialog", "Eingabedialog");
    registerAction(AudioRecordAction.class, "start_recording_audio", "Start Recording Audio", "Audioaufnahme starten");
    registerAction(ActionStartRecordingVideo.class, "start_recording_video", "Start Recording Video", "Videoaufnahme starten");
    // To add a component, append one register call in its section. Its key and names must not
    // already be used by another class of the same kind, because nothing here detects a clash.
    registerAction(SpeechOutputAction.class, "speech_output", "Speech Output", "Sprachausgabe");

  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Trigger>> getTriggerClassesByKey() {
    // Returns the live map, not a copy. A put or remove by any caller changes what every other
    // user of instance sees.
    return triggerClassesByKey;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getTriggerKeysByClass() {
    // Gives the key for a component class, for example TimeTrigger.class maps to "time". A class
    // that is missing gives null.
    return triggerKeysByClass;
  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Condition>> getConditionClassesByKey() {
    return conditionClassesByKey;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getConditionKeysByClass() {
    return conditionKeysByClass;
  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Action>> getActionClassesByKey() {
    return actionClassesByKey;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getActionKeysByClass() {
    return actionKeysByClass;
  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Trigger>> getTriggerClassesByLocalizedName() {
    // Reads the default locale on every call, so a runtime locale change switches maps without
    // rebuilding anything. Only the language code is compared: de_CH and de_DE both select German,
    // and any other language, e.g. fr, falls back to English. Example: under de_CH,
    // get("Standort") on the result returns LocationTrigger.class, while under en_US the same
    // lookup returns null.
    return "de".equals(Locale.getDefault().getLanguage()) ? triggerClassesByGermanName : triggerClassesByEnglishName;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getTriggerLocalizedNamesByClass() {
    // Uses the same test as getTriggerClassesByLocalizedName. A name taken from this map therefore
    // finds its class again in that map, as long as the locale does not change in between.
    return "de".equals(Locale.getDefault().getLanguage()) ? triggerGermanNamesByClass : triggerEnglishNamesByClass;
  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Condition>> getConditionClassesByLocalizedName() {
    return "de".equals(Locale.getDefault().getLanguage()) ? conditionClassesByGermanName : conditionClassesByEnglishName;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getConditionLocalizedNamesByClass() {
    return "de".equals(Locale.getDefault().getLanguage()) ? conditionGermanNamesByClass : conditionEnglishNamesByClass;
  }

  @NotNull
  public LinkedHashMap<String, Class<? extends Action>> getActionClassesByLocalizedName() {
    return "de".equals(Locale.getDefault().getLanguage()) ? actionClassesByGermanName : actionClassesByEnglishName;
  }

  @NotNull
  public LinkedHashMap<Class<?>, String> getActionLocalizedNamesByClass() {
    // Like the trigger and condition variants, two calls that straddle a change of default locale
    // can return maps in different languages.
    return "de".equals(Locale.getDefault().getLanguage()) ? actionGermanNamesByClass : actionEnglishNamesByClass;
  }

  /**
   * Writes all six trigger maps in one step so forward and reverse lookups agree. A repeated key
   * does not fail: registering class A and then class B under "time" leaves
   * getTriggerClassesByKey().get("time") equal to B, while getTriggerKeysByClass().get(A) still
   * returns "time".
   */
  private void registerTrigger(@NotNull Class<? extends Trigger> triggerClass, @NonNls String key, @NonNls String englishName, @NonNls String germanName) {
    //noinspection ConstantConditions
    triggerClassesByKey.put(key, triggerClass);
    triggerClassesByEnglishName.put(englishName, triggerClass);
    triggerClassesByGermanName.put(germanName, triggerClass);
    triggerKeysByClass.put(triggerClass, key);
    triggerEnglishNamesByClass.put(triggerClass, englishName);
    triggerGermanNamesByClass.put(triggerClass, germanName);
  }

  /**
   * Does the same six-map write as registerTrigger for actions, with the same overwrite behaviour
   * on a repeated key or name.
   */
  private void registerAction(@NotNull Class<? extends Action> actionClass, @NonNls String key, @NonNls String englishName, @NonNls String germanName) {
    //noinspection ConstantConditions
    actionClassesByKey.put(key, actionClass);
    actionClassesByEnglishName.put(englishName, actionClass);
    actionClassesByGermanName.put(germanName, actionClass);
    actionKeysByClass.put(actionClass, key);
    actionEnglishNamesByClass.put(actionClass, englishName);
    actionGermanNamesByClass.put(actionClass, germanName);
  }

  /**
   * Does the same for conditions. A class registered twice keeps its first position in the
   * class-keyed maps but takes the later key and names.
   */
  private void registerCondition(@NotNull Class<? extends Condition> conditionClass, @NonNls String key, @NonNls String englishName, @NonNls String germanName) {
    //noinspection ConstantConditions
    conditionClassesByKey.put(key, conditionClass);
    conditionClassesByEnglishName.put(englishName, conditionClass);
    conditionClassesByGermanName.put(germanName, conditionClass);
    conditionKeysByClass.put(conditionClass, key);
    conditionEnglishNamesByClass.put(conditionClass, englishName);
    conditionGermanNamesByClass.put(conditionClass, germanName);
  }

}
