/*
 * Holds an int count that can be read through getCount, plus a class logger.
 */
package ch.talnofen.pgam.androidautomagic.util;

import java.util.logging.Logger;

import org.jetbrains.annotations.NonNls;

public class Counter {
    @SuppressWarnings({"UnusedDeclaration"})
    @NonNls
    private static final Logger logger = Logger.getLogger(Counter.class.getName());

    /**
     * Defaults to zero, and this class itself only reads it.
     */
    private int count;

    public int getCount() {
        return count;
    }
}
