package ch.talnofen.pgam.androidautomagic.execution;

import ch.talnofen.pgam.androidautomagic.util.AppException;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Synchronized container to hold global variables. All global variables have a key that starts
 * with global_. The class is thread-safe and multiple threads can read/write to the same
 * instance at the same time.
 *
 * Global variables can have property change listeners.
 */
public class GlobalVariables {

  /**
   * Raw map guarded by this instance's monitor; all accessors of this class synchronize on it.
   */
  @NotNull
  private final HashMap map;

  @NotNull
  private final PropertyChangeSupport changeSupport;

  /**
   * Creates a new, empty instance
   */
  public GlobalVariables() {
    map = new HashMap();
    changeSupport = new PropertyChangeSupport(this);
  }

  /**
   * Use the given map as the data store.
   *
   * @param map The map to use.
   */
  @SuppressWarnings("WeakerAccess")
  public GlobalVariables(@NotNull HashMap map) {
    // The given map is used directly, not copied, so later changes made through it bypass the key
    // check and fire no change events.
    this.map = map;
    changeSupport = new PropertyChangeSupport(this);
  }

  /**
   *
   * @return The map. The map is synchronized.
   */
  @NotNull
  public Map<String, Object> getMap() {
    //noinspection unchecked
    return Collections.synchronizedMap(map);
  }

  /**
   *
   * @return The map. The map is unmodifiable and synchronized.
   */
  @NotNull
  public Map getUnmodifiableMap() {
    //noinspection unchecked
    return Collections.unmodifiableMap(Collections.synchronizedMap(map));
  }

  /**
   * @return A copy of the variables taken under this instance's monitor, so it can be iterated
   *     while other threads set or remove variables.
   */
  @NotNull
  public synchronized Map<String, Object> copyMap() {
    //noinspection unchecked
    return new HashMap<String, Object>(map);
  }

  /**
   *
   * @param key The key
   * @return The value
   */
  @Nullable
  public synchronized Object get(@NotNull String key) {
    return map.get(key);
  }

  /**
   * Sets a global variable.
   * @param key the key to set. Must start with global_
   * @param value The value, may be null
   */
  @SuppressWarnings("unchecked")
  public synchronized void set(@NotNull String key, @Nullable Object value) {
    // Keys without the global_ prefix are rejected so local and global names never collide; the
    // message includes the rejected value.
    if (!key.startsWith("global_")) {
      throw new AppException("Illegal key '" + key + "' for a global variable. New value would have been: "
          + value);
    }
    Object oldValue = map.get(key);
    map.put(key, value);
    // PropertyChangeSupport skips the event when old and new values are equal and non-null, so
    // setting the same value twice notifies once.
    changeSupport.firePropertyChange(key, oldValue, value);
  }

  /**
   * Removes a global variable.
   * @param key the key to remove. Must start with global_
   */
  @SuppressWarnings("unchecked")
  public synchronized void remove(@NotNull String key) {
    // Same prefix rule as set, so a local name can never be removed from the globals.
    if (!key.startsWith("global_")) {
      throw new AppException("Illegal key '" + key + "' for a global variable.");
    }
    Object oldValue = map.get(key);
    map.remove(key);
    // Removing a missing key fires with old value null and new value null, which
    // PropertyChangeSupport does not deliver.
    changeSupport.firePropertyChange(key, oldValue, null);
  }

  /**
   * Adds a listener for variable changes
   *
   * @param key The key of the variable to listen to.
   * @param listener The listener to receive property changes.
   */
  public synchronized void addListener(@NotNull String key, @NotNull PropertyChangeListener listener) {
    // Listeners registered by key hear only changes to that variable; the key equals the property
    // name passed to firePropertyChange.
    changeSupport.addPropertyChangeListener(key, listener);
  }

  /**
   * Adds a listener for variable changes
   *
   * @param listener The listener to receive property changes.
   */
  public synchronized void addListener(PropertyChangeListener listener) {
    changeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a listener for variable changes
   *
   * @param key The key of the variable that's listened to
   * @param listener The listener to remove.
   */
  public synchronized void removeListener(@NotNull String key, @NotNull PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(key, listener);
  }

  /**
   * Removes a listener for variable changes
   *
   * @param listener The listener to remove.
   */
  public synchronized void removeListener(@NotNull PropertyChangeListener listener) {
    changeSupport.removePropertyChangeListener(listener);
  }
}
