/*
 * Converts text to numbers with fallbacks. The parse methods turn a string into a long, int,
 * double or millisecond duration, return the given default when parsing fails, and log that
 * fallback at FINE. The read methods do the same for an EditText's current text and also clear or
 * set the field's error message, so a form marks rejected inputs. Errors are posted to the view's
 * message queue, so they appear only after the method has already returned its default.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.widget.EditText;

import ch.talnofen.pgam.androidautomagic.R;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberInputs {
    @NonNls
    private static final Logger logger = Logger.getLogger(NumberInputs.class.getName());

    /**
     * Separator that readDoublePair uses to split input of the form "x,y".
     */
    private static final Pattern commaPattern = Pattern.compile(",");

    private NumberInputs() {
    }

    public static long parseLongOrDefault(@Nullable String input, long defaultValue) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so null input yields the
            // default; the defaultValue parameter doubles as the result variable.
            defaultValue = Long.parseLong(input);
        } catch (NumberFormatException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + input + "'.");
            }
        }
        return defaultValue;
    }

    public static double parseDoubleOrDefault(@Nullable String input, double defaultValue) {
        try {
            // Double.parseDouble throws NullPointerException rather than NumberFormatException on
            // null, which is why the catch below names both.
            defaultValue = Double.parseDouble(input);
        } catch (NumberFormatException | NullPointerException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + input + "'.");
            }
        }
        return defaultValue;
    }

    public static double readDouble(@NotNull final EditText text, double defaultValue) {
        String inputValue = text.getText().toString();
        try {
            double parsedValue = Double.parseDouble(inputValue);
            defaultValue = parsedValue;
            // A successful parse clears any error left over from an earlier bad entry.
            text.setError(null);
        } catch (NumberFormatException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + inputValue + "'.");
            }

            text.post(new Runnable() {

                @Override
                public void run() {
                    text.setError(text.getResources().getString(R.string.invalid_value_message));
                }
            });
        }
        return defaultValue;
    }

    public static double[] readDoublePair(@NotNull final EditText text, double defaultFirst, double defaultSecond) {
        String inputValue = text.getText().toString();
        try {
            // Pattern.split drops trailing empty strings, and that decides the branch: "," gives
            // no components and both defaults, "3," gives (3, defaultSecond), "1,2" gives (1, 2),
            // and "" gives one empty component that fails to parse.
            String[] inputComponents = commaPattern.split(inputValue);

            if (inputComponents.length == 0) {
                return new double[]{defaultFirst, defaultSecond};
            } else if (inputComponents.length == 1) {
                return new double[]{Double.parseDouble(inputComponents[0]), defaultSecond};
            } else if (inputComponents.length == 2) {
                return new double[]{Double.parseDouble(inputComponents[0]), Double.parseDouble(inputComponents[1])};
            }
        } catch (NumberFormatException e) {
            // If either component fails to parse, both defaults are returned, including a first
            // value that did parse.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultFirst + "," + defaultSecond + " for unparsable input text '" + inputValue + "'.");
            }

            text.post(new Runnable() {

                @Override
                public void run() {
                    text.setError(text.getResources().getString(R.string.invalid_value_message));
                }
            });
        }
        // Input with three or more components, such as "1,2,3", matches no branch and reaches this
        // line, returning both defaults without setting an error.
        return new double[]{defaultFirst, defaultSecond};
    }

    public static long parseDurationOrDefault(@NotNull String durationString, long defaultValue) {
        try {
            // The string is parsed by Duration and its getMillis result is used; any exception
            // from either call, not only a format error, selects the default.
            defaultValue = new Duration(durationString).getMillis();
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + durationString + "'.");
            }
        }
        return defaultValue;
    }

    public static long readLong(@NotNull final EditText text, long defaultValue) {
        String inputValue = text.getText().toString();
        try {
            // The text is read as a Duration, so the result is in milliseconds, and any exception
            // marks the field invalid.
            long parsedValue = new Duration(inputValue).getMillis();
            defaultValue = parsedValue;
            text.setError(null);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + inputValue + "'.");
            }

            text.post(new Runnable() {

                @Override
                public void run() {
                    text.setError(text.getResources().getString(R.string.invalid_value_message));
                }
            });
        }
        return defaultValue;

    }

    public static int parseIntOrDefault(String input, int defaultValue) {
        try {
            // Integer.parseInt rejects null and anything beyond the int range with
            // NumberFormatException, so "3000000000" gives the default.
            defaultValue = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + input + "'.");
            }
        }
        return defaultValue;
    }

    public static int readInt(@NotNull final EditText text, int defaultValue) {
        String inputValue = text.getText().toString();
        try {
            int parsedValue = Integer.parseInt(inputValue);
            defaultValue = parsedValue;
            text.setError(null);
        } catch (NumberFormatException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + inputValue + "'.");
            }

            text.post(new Runnable() {

                @Override
                public void run() {
                    text.setError(text.getResources().getString(R.string.invalid_value_message));
                }
            });
        }
        return defaultValue;

    }

    public static int readIntInRange(@NotNull final EditText text, int minValue, int maxValue, int defaultValue) {
        String inputValue = text.getText().toString();
        try {
            int parsedValue = Integer.parseInt(inputValue);
            // The error is cleared as soon as the text is an integer, and posted again below if
            // the value falls outside the range.
            text.setError(null);

            // Both bounds are inclusive: with a range of 1 to 10, "10" is accepted, while "11"
            // returns the default and shows an error.
            if (parsedValue >= minValue && parsedValue <= maxValue) {
                defaultValue = parsedValue;
            } else {
                text.post(new Runnable() {

                    @Override
                    public void run() {
                        text.setError(text.getResources().getString(R.string.invalid_value_message));
                    }
                });

            }
        } catch (NumberFormatException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Using default value " + defaultValue + " for unparsable input text '" + inputValue + "'.");
            }

            text.post(new Runnable() {

                @Override
                public void run() {
                    text.setError(text.getResources().getString(R.string.invalid_value_message));
                }
            });
        }
        return defaultValue;

    }
}
