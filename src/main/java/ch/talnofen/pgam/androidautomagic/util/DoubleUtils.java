/*
 * Tolerance checks for doubles with a fixed 0.00001 margin, plus a cached square root of two.
 */
package ch.talnofen.pgam.androidautomagic.util;

public class DoubleUtils {
    public static final double sqrtTwo = Math.sqrt(2);

    public static boolean isWithin(double toCheck, double checkAgainst, double delta) {
        // Both bounds are exclusive: 1.0 against 1.5 with delta 0.5 returns false.
        return toCheck - delta < checkAgainst && toCheck + delta > checkAgainst;
    }

    public static boolean isApproximatelyEqual(double a, double b) {
        double delta = 0.00001;
        return isWithin(a, b, delta);
    }

    public static boolean isApproximatelyZero(double a) {
        return isApproximatelyEqual(a, 0);
    }

}
