/*
 * Argument checks that throw IllegalArgumentException, not NullPointerException, on null.
 */
package ch.talnofen.pgam.androidautomagic.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Preconditions {

  public static void checkNotNull(@Nullable Object object) {
    if (object == null) {
      // The message names parameter 0 whichever argument was checked.
      throw new IllegalArgumentException("parameter 0 must not be null");
    }
  }

  public static void checkAllNotNull(@Nullable Object... objects) {
    // A bare null argument is passed as the array itself and lands here; a call with no arguments
    // passes.
    if (objects == null) {
      throw new IllegalArgumentException("objects must not be null");
    }

    for (int i = 0; i < objects.length; i++) {
      Object object = objects[i];
      if (object == null) {
        // Reports the index of the first null, so checkAllNotNull(a, null) names parameter 1.
        throw new IllegalArgumentException("parameter " + i + " must not be null");
      }
    }
  }

  public static @NotNull Object requireNonNullValue(@Nullable Object value) {
    if (value == null) {
      throw new IllegalArgumentException("value must not be null");
    }

    return value;
  }
}
