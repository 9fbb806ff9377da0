/*
 * Loads classes by name and creates instances through their public no-argument constructor. Each
 * checked reflection failure is wrapped in AppException.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;

public class Reflections {
  @SuppressWarnings("unchecked")
  public static <T> T createInstance(@NotNull Class<?> clazz) {
    try {
      // T is unchecked, so a wrong type surfaces as a ClassCastException at the caller's
      // assignment. An exception thrown inside the constructor arrives as
      // InvocationTargetException.
      return (T) clazz.getConstructor().newInstance();
    }
    catch (IllegalAccessException e) {
      throw new AppException(e);
    }
    catch (InstantiationException e) {
      throw new AppException(e);
    }
    catch (NoSuchMethodException e) {
      throw new AppException(e);
    }
    catch (InvocationTargetException e) {
      throw new AppException(e);
    }
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static <T> Class<T> loadClass(@NotNull String className) {
    try {
      // Class.forName also initializes the class, which runs its static initializers.
      return (Class<T>) Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new AppException(e);
    }
  }
}
