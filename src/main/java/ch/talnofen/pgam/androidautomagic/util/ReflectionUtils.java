/*
 * Provides fixed orderings for reflected methods and fields, plus lookup of a method by exact name
 * and parameter types. The comparators give a stable sort order for reflection arrays, whose
 * element order the runtime does not specify. Below API level 9 the two finders scan the reflected
 * arrays by hand. From 9 upward they call the Class lookup methods directly. Either way, no match
 * ends in NoSuchMethodException.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class ReflectionUtils {

    @NonNls
    private static final Logger LOGGER = Logger.getLogger(ReflectionUtils.class.getName());

    /**
     * Orders by name, then by parameter type names position by position, then by parameter count,
     * then by return type name. Example: foo(int) against foo(int, String) ties at the first
     * position, so the count decides and 1 - 2 = -1 puts the shorter one first.
     */
    public static final Comparator METHOD_COMPARATOR = new Comparator() {
        @Override public int compare(Object o1, Object o2) {
            return compareMethods((Method) o1, (Method) o2);
        }

        public int compareMethods(Method lhs, Method rhs) {
            int nameComparison = lhs.getName().compareTo(rhs.getName());
            if (nameComparison == 0) {
                Class<?>[] lhsParameterTypes = lhs.getParameterTypes();
                Class<?>[] rhsParameterTypes = rhs.getParameterTypes();
                int length = Math.min(lhsParameterTypes.length, rhsParameterTypes.length);
                for (int i = 0; i < length; i++) {
                    nameComparison = lhsParameterTypes[i].getName().compareTo(rhsParameterTypes[i].getName());
                    if (nameComparison != 0) {
                        return nameComparison;
                    }
                }
                // Reached only when the shared prefix ties, so the shorter parameter list is a
                // prefix of the longer one and sorts first.
                if (lhsParameterTypes.length != rhsParameterTypes.length) {
                    return lhsParameterTypes.length - rhsParameterTypes.length;
                }
                // Same name and same parameter type names: only the return type name can still
                // separate the two methods.
                nameComparison = lhs.getReturnType().getName().compareTo(rhs.getReturnType().getName());
            }
            return nameComparison;
        }
    };

    /**
     * Orders by field name; equal names fall back to the declaring class name, so same-named
     * fields from different classes get a fixed order.
     */
    public static final Comparator FIELD_COMPARATOR = new Comparator() {
        @Override public int compare(Object o1, Object o2) {
            return compareFields((Field) o1, (Field) o2);
        }

        public int compareFields(Field lhs, Field rhs) {
            int nameComparison = lhs.getName().compareTo(rhs.getName());
            if (nameComparison == 0) {
                return lhs.getDeclaringClass().getName().compareTo(rhs.getDeclaringClass().getName());
            }
            return nameComparison;
        }
    };

    private ReflectionUtils() {
    }

    @NotNull
    public static Method findDeclaredMethod(@NotNull Class<?> clazz, @NonNls @NotNull String methodName,
                                             @NotNull Class<?>... parameterTypes)
            throws NoSuchMethodException {

        // Below API level 9, the declared methods are scanned in order and the first one matching
        // is returned. A match needs the exact name and an element-wise equal parameter array, so
        // a supertype parameter does not match a subtype argument.
        if (Build.VERSION.SDK_INT < 9) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(methodName)) {
                    if (Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                        return method;
                    }
                }
            }
            throw new NoSuchMethodException(
                    "Could not find a declared method with name " + methodName
                            + " and parameters " + Arrays.toString(parameterTypes)
                            + " in class " + clazz);
        } else {
            // getDeclaredMethod sees methods declared on clazz itself, including non-public ones,
            // but not inherited ones.
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        }
    }

    @NotNull
    public static Method findMethod(@NotNull Class<?> clazz, @NonNls @NotNull String methodName,
                                    @NotNull Class<?>... parameterTypes)
            throws NoSuchMethodException {

        // Same scan as findDeclaredMethod but over getMethods, which yields public methods
        // including inherited ones.
        if (Build.VERSION.SDK_INT < 9) {
            for (Method method : clazz.getMethods()) {
                if (method.getName().equals(methodName)) {
                    if (Arrays.equals(method.getParameterTypes(), parameterTypes)) {
                        return method;
                    }
                }
            }
            throw new NoSuchMethodException(
                    "Could not find a declared method with name " + methodName
                            + " and parameters " + Arrays.toString(parameterTypes)
                            + " in class " + clazz);
        } else {
            return clazz.getMethod(methodName, parameterTypes);
        }
    }

}
