package ch.talnofen.pgam.androidautomagic.execution;

import android.location.Location;

import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerServiceHolder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container to hold local variables. Keys starting with global_ are delegated to the
 * global variables. The methods are synchronized.
 * Execution contexts keep variables during the execution of a flow.
 */
public class Variables {

  /**
   * Keys with the global_ prefix go to this shared instance; all other keys stay in local, which
   * belongs to one execution.
   */
  @NotNull
  private final GlobalVariables global;

  @NotNull
  private final HashMap local;

  /**
   * Builds and returns a set with all potential placeholders.
   *
   * @param plainTexts    if set to <code>true</code>, then plain text versions of all placeholders are returned.
   * @param usedVariables if checkUsed is <code>true</code>, then only the variables in the set are returned
   * @param checkUsed     if <code>true</code>, then only the variables of usedVariables are returned.
   * @return The set containing all placeholders, either in plain text or in the {...} notation.
   */
  public static TreeSet getPlaceholders(boolean plainTexts, @NotNull HashSet usedVariables, boolean checkUsed) {
    // Copy so that the caller's set is left untouched while matched names are removed.
    HashSet leftoverVariables = new HashSet(usedVariables);
    // TreeSet keeps the returned placeholders sorted and free of duplicates.
    TreeSet result = new TreeSet();

    // A key may offer several formats; each matching call adds its own text, and the first removes
    // the key from the leftovers.
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables,
        "triggertime", "{triggertime,dateformat,HH:mm:ss}");
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables,
        "triggertime", "{triggertime,dateformat,dd.MM.yyyy}");
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables,
        "triggertime", "{triggertime,dateformat,dd.MM.yyyy HH:mm:ss}");
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables,
        "triggertime", "{triggertime,dateformat,yyyyMMdd_HHmmss}");
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables,
        "triggertime", "{triggertime,dateformat,yyyyMMdd}");

    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "location",
        "{location,locationformat}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "location",
        "{location,locationformat,decimal}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "location",
        "{location,locationformat,swiss}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "location",
        "{location,locationformat,microdegrees}"
    );

    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "recording",
        "{recording}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "recording_project_title",
        "{recording_project_title}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "recording_task_name",
        "{recording_task_name}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "recording_start",
        "{recording_start,dateformat,HH:mm:ss}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "export_start_time",
        "{export_start_time}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "export_end_time",
        "{export_end_time}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "export_path",
        "{export_path}"
    );
    addPlaceholder(result, plainTexts, usedVariables, checkUsed, leftoverVariables, "location_name",
        "{location_name}"
    );

    //noinspection unchecked
    for (String variableName : (Set<String>) leftoverVariables) {
      if (plainTexts) {
        result.add(variableName);
      } else {
        result.add("{" + variableName + "}");
      }
    }

    // Globals are added only when the service is available; otherwise the result holds just
    // built-in and used names.
    ActionManagerService actionManagerService = ActionManagerServiceHolder.instance.getService();

    if (actionManagerService != null) {
      HashSet unused = new HashSet();

      for (String globalKey : actionManagerService.getGlobalVariables().copyMap().keySet()) {
        // checkUsed is false, so every global key is added whatever the caller passed; the empty
        // set serves as a throwaway leftover set.
        addPlaceholder(result, plainTexts, unused, false, unused, globalKey, "{" + globalKey + '}');
      }
    }

    return result;
  }

  /**
   * Adds the item with the key to the result set as either plain text or in the {...} notation.
   * It also removes the placeholder from leftoverVariableNames, if it was added.
   *
   * @param result                   The result set.
   * @param plainTexts               if set to <code>true</code>, then plain text versions of all placeholders are returned.
   * @param usedVariables            if checkUsed is <code>true</code>, then only the variables in the set are placed in the result set
   * @param checkUsed                if <code>true</code>, then only the variables in usedVariables are added to the result set
   * @param leftoverVariableNames the set with the remaining names that must be added.
   * @param key                      The key of the placeholder
   * @param placeholderText          The placeholder itself in the {..} notation.
   */
  public static void addPlaceholder(@NotNull TreeSet result,
                                    boolean plainTexts,
                                    @NotNull HashSet usedVariables,
                                    boolean checkUsed,
                                    @NotNull HashSet leftoverVariableNames,
                                    @NonNls @NotNull String key,
                                    @NonNls @NotNull String placeholderText) {

    // With checkUsed false every key is added; with it true only keys found in usedVariables are.
    if (!checkUsed || usedVariables.contains(key)) {
      result.add(plainTexts ? key : placeholderText);
      leftoverVariableNames.remove(key);
    }
  }

  /**
   * Creates a new instance
   * @param global The global variables
   */
  public Variables(@NotNull GlobalVariables global) {
    this.global = global;
    this.local = new HashMap();
  }

  /**
   *
   * @return The global variables instance
   */
  @NotNull
  public GlobalVariables getGlobals() {
    return global;
  }

  /**
   *
   * @return The map of the local variables.
   */
  @NotNull
  public HashMap getLocals() {
    return local;
  }

  /**
   *
   * @param key The key
   * @return The value
   */
  @Nullable
  public synchronized Object get(String key) {
    // containsKey is used so a local explicitly set to null hides a global of the same name.
    return local.containsKey(key) ? local.get(key) : global.get(key);
  }

  /**
   * Returns the long variable, or the default value if there is no variable.
   *
   * @param key The key of the variable
   * @param defaultValue The default value to return if there is no value
   * @return The local variable, else the global variable, else the default value
   */
  @SuppressWarnings("ConstantConditions")
  public synchronized long getLong(String key, long defaultValue) {
    // Throws ClassCastException if the stored value is not a Long.
    Long l = (Long) local.get(key);

    // Unlike get, a local null falls through to the global lookup.
    if (l == null) {
      l = (Long) global.get(key);
      return l != null ? l : defaultValue;
    } else {
      return l.longValue();
    }
  }

  /**
   * Sets a variable. Keys starting with global_ are set in the global variables.
   * @param key the key to set
   * @param value The value, may be null
   */
  @SuppressWarnings("unchecked")
  public synchronized void set(@NonNls @NotNull String key, @Nullable Object value) {
    // Routed by prefix so global_ keys always pass GlobalVariables' key check.
    if (key.startsWith("global_")) {
      global.set(key, value);
    } else {
      local.put(key, value);
    }
  }

  /**
   * Removes a variable. Keys starting with global_ are removed from the global variables.
   * @param key the key to remove
   */
  @SuppressWarnings("unchecked")
  public synchronized void remove(@NotNull String key) {
    if (key.startsWith("global_")) {
      global.remove(key);
    } else {
      local.remove(key);
    }
  }

  /**
   * Helper method to set all location-related variables
   * @param location the location
   * @param entering is the user entering a location?
   */
  @SuppressWarnings("UnusedDeclaration")
  public synchronized void setLocation(Location location, @Nullable Boolean entering) {
    set("location", location);
    set("location_accuracy", location.getAccuracy());
    // Bearing, altitude and speed are set only when present, so values from an earlier location
    // can remain.
    if (location.hasBearing()) {
      set("location_bearing", location.getBearing());
    }
    if (location.hasAltitude()) {
      set("location_altitude", location.getAltitude());
    }
    if (location.hasSpeed()) {
      set("location_speed", location.getSpeed());
    }

    set("entering", entering);
    // exiting is only updated when entering is known, so a null entering leaves any earlier
    // exiting value in place.
    if (entering != null) {
      set("exiting", !entering);
    }
  }

  /**
   * Gets the location
   * @return the location
   */
  @Nullable
  public synchronized Location getLocation() {
    // Throws ClassCastException if something other than a Location was stored under this key.
    return (Location) get("location");
  }

  @NotNull
  @Override
  public synchronized String toString() {
    return "Variables{" +
           "globalMap=" + global +
           ", localMap=" + local +
           '}';
  }

  /**
   * Example output: global{global_a=1},local{x='shown text'}.
   */
  public synchronized String describe() {
    StringBuilder sb = new StringBuilder(256);
    sb.append("global{");
    sb.append(formatMap(global.copyMap()));
    sb.append("},local{");
    sb.append(formatMap(local));
    sb.append('}');
    return sb.toString();
  }

  private String formatMap(Map map) {
    StringBuilder sb = new StringBuilder(256);
    //noinspection unchecked
    for (Map.Entry<String, Object> entry : (Set<Map.Entry<String, Object>>) map.entrySet()) {
      Object value = entry.getValue();
      // Displayable values are quoted and shown by display text; other values use their toString.
      if (value instanceof DisplayableValue) {
        DisplayableValue displayableValue = (DisplayableValue) value;
        sb.append(entry.getKey()).append('=').append('\''). append(displayableValue.getDisplayText()).append('\'').append(',');
      } else {
        sb.append(entry.getKey()).append('=').append(value).append(',');
      }
    }
    // Drops the trailing comma; an empty map gives an empty string.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
    }
    return sb.toString();
  }
}
