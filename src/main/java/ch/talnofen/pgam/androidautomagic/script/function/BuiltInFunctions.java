/*
 * Runs the script language's built-in functions against an operand stack. invoke picks a branch by
 * function name together with argument count, pops the arguments with the first argument on top,
 * and leaves one result on the stack or throws EvaluationException. The branches cover math, date
 * arithmetic on millisecond longs, duration and byte-size conversion, strings, lists, XPath,
 * logging, eval and random numbers. Variables are read and written only through the
 * ExecutionContext passed to each call, and the class itself holds no mutable state. The static
 * signature table describes functions in English and German, but invoke never reads it, so the
 * table and the dispatch must be kept in step by hand.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

import android.text.format.DateUtils;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.util.ByteSizes;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;
import ch.talnofen.pgam.androidautomagic.util.Duration;

import java.io.StringReader;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.xml.sax.InputSource;

/**
 * Stateless invoker: the only static state is the logger and the signature table, and every call
 * works from its stack, name, argument list and context alone.
 */
public class BuiltInFunctions implements FunctionInvoker {

    /**
     * Receives the output of the script log function at INFO level.
     */
    @NonNls
    private static final Logger logger = Logger.getLogger(BuiltInFunctions.class.getName());

    /**
     * Signature and help text for each function the table describes, in English and German. It is
     * filled once in the static block and is not consulted by invoke, so a change to a branch's
     * name or argument count should be made here too.
     */
    public static final FunctionSignature[] functions;

    static {
        // Entries are collected in a growable list first and copied into the fixed array at the
        // end of the block.
        List<FunctionSignature> functionList = new ArrayList<>();
        functionList.add(new FunctionSignature("Object getValue(String name, Object default)",
                "Returns the value of the variable named <code>name</code> or returns <code>default</code> when the variable is undefined or null.",
                "Gibt den Wert der Variable <code>name</code> zur\u00fcck oder <code>default</code> wenn die Variable nicht definiert ist oder null ist."));
        functionList.add(new FunctionSignature("Object setValue(String name, Object value)",
                "Sets the variable named <code>name</code> to <code>value</code> and returns <code>value</code>",
                "Setzt die Variable <code>name</code> auf <code>value</code> und gibt <code>value</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Number pow(Number base, Number exponent)",
                "Returns the value of the first argument raised to the power of the second argument.",
                "Gibt das Resultat von <code>base</code> hoch <code>exponent</code>."));
        functionList.add(new FunctionSignature("Number sqrt(Number a)",
                "Returns the square root of the number.",
                "Gibt die Quadratwurzel der Nummer zur\u00fcck."));
        functionList.add(new FunctionSignature("Number sin(Number a)",
                "Returns the sine of the angle in radians.",
                "Gibt den Sinus des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number cos(Number a)",
                "Returns the cosine of the angle in radians.",
                "Gibt den Kosinus des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number tan(Number a)",
                "Returns the tangent of the angle in radians.",
                "Gibt den Tangens des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number asin(Number a)",
                "Returns the sine of the angle in radians.",
                "Gibt den Arkussinus des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number acos(Number a)",
                "Returns the arc cosine of the angle in radians.",
                "Gibt den Arkusconsinus des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number atan(Number a)",
                "Returns the arc tangent of the angle in radians.",
                "Gibt den Arkustangens des Winkels in Radiant zur\u00fcck."));
        functionList.add(new FunctionSignature("Number sinh(Number a)",
                "Returns the hyperbolic sine of the value.",
                "Gibt den Sinus Hyperbolicus des Wertes zur\u00fcck."));
        functionList.add(new FunctionSignature("Number cosh(Number a)",
                "Returns the hyperbolic cosine of the value.",
                "Gibt den Kosinus Hyperbolicus des Wertes zur\u00fcck."));
        functionList.add(new FunctionSignature("Number tanh(Number a)",
                "Returns the hyperbolic tangent of the value.",
                "Gibt den Tangens Hyperbolicus des Wertes zur\u00fcck."));
        functionList.add(new FunctionSignature("Number toRadians(Number a)",
                "Converts the Number from degrees to radians.",
                "Konvertiert einen Winkel von Grad in Radiant."));
        functionList.add(new FunctionSignature("Number toDegrees(Number a)",
                "Converts the Number from radians to degrees.",
                "Konvertiert einen Winkel von Radiant in Grad."));
        functionList.add(new FunctionSignature("Date addDays(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of days to the date <code>d</code>.",
                "Gibt ein neues Datum durch hinzuf\u00fcgen von <code>a</code> Tagen zu <code>d</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Date addHours(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of hours to the date <code>d</code>.",
                "Gibt ein neues Datum durch hinzuf\u00fcgen von <code>a</code> Stunden zu <code>d</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Date addMinutes(Date d, Number a)",
                "Returns a new Date by adding <code>a</code> number of minutes to the date <code>d</code>.",
                "Gibt ein neues Datum durch hinzuf\u00fcgen von <code>a</code> Minuten zu <code>d</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Date addSeconds(Date d, Number a)",
                "Returns a new date by adding <code>a</code> number of seconds to the date <code>d</code>.",
                "Gibt ein neues Datum durch hinzuf\u00fcgen von <code>a</code> Sekunden zu <code>d</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Date getDate()",
                "Returns the current date and time.",
                "Gibt das aktuelle Datum mit der aktuellen Uhrzeit zur\u00fcck."));
        // This entry uses the five-string constructor, which carries an extra note per language
        // after the main description.
        functionList.add(new FunctionSignature("Date getDate(String date, String pattern)",
                "Converts the string to a date using the specified pattern.",
                "see <a href=\"dateformat_patterns.html\">pattern characters</a>.",
                "Wandelt den String gem\u00e4ss dem spezifizierten Pattern in ein Datum um.",
                "siehe <a href=\"dateformat_patterns.html\">Pattern Definition</a>."));
        functionList.add(new FunctionSignature("Date getDate(Number year, Number month, Number day)",
                "Returns the Date specified by the arguments.",
                "Gibt ein neues Datum zur\u00fcck."));
        functionList.add(new FunctionSignature("Date getDate(Number year, Number month, Number day, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "Gibt ein neues Datum zur\u00fcck."));
        functionList.add(new FunctionSignature("Date getDate(Date date, Number hours, Number minutes, Number seconds)",
                "Returns the date specified by the arguments.",
                "Gibt ein neues Datum zur\u00fcck."));
        functionList.add(new FunctionSignature("Number getDurationMillis(String duration)",
                "Returns the duration in milliseconds specified by the duration string (e.g. \"2m 15s\" returns 135000).",
                "Gibt die Dauer des angegebenen Strings in Millisekunden zur\u00fcck (Bsp. \"2m 15s\" gibt 135000 zur\u00fcck)."));
        functionList.add(new FunctionSignature("String getDurationString(Number duration)",
                "Returns the duration string representing the specified milliseconds (e.g. 135000 returns \"2m 15s\").",
                "Gibt die Dauer als String zur\u00fcck (Bsp. 135000 gibt \"2m 15s\" zur\u00fcck)."));
        functionList.add(new FunctionSignature("Number getByteSize(String byteSize)",
                "Returns the number of bytes specified by the string (e.g. \"10kb 15b\" returns 10255).",
                "Gibt die Anzahl Bytes des angegebenen Strings zur\u00fcck (Bsp. \"10kb 15b\" gibt 10255 zur\u00fcck)."));
        functionList.add(new FunctionSignature("String getByteSizeString(Number byteSize)",
                "Returns the formatted byte string representing the specified bytes (e.g. 10255 returns \"10kb 15b\").",
                "Gibt die Bytes als formatierten String zur\u00fcck (Bsp. 10255 gibt \"10kb 15b\" zur\u00fcck)."));
        functionList.add(new FunctionSignature("Number toNumber(String number)",
                "Converts the specified parameter to a number.",
                "Konvertiert den angegebenen Paramter in eine Zahl."));
        functionList.add(new FunctionSignature("Number min(Number n1, Number n2, ...)",
                "Returns the smallest number of the arguments.",
                "Gibt den kleinsten Wert der Parameter zur\u00fcck."));
        functionList.add(new FunctionSignature("Number max(Number n1, Number n2, ...)",
                "Returns the largest number of the arguments.",
                "Gibt den gr\u00f6ssten Wert der Parameter zur\u00fcck."));
        functionList.add(new FunctionSignature("Boolean isEmpty(String s)",
                "Returns whether the string is empty or not.",
                "Pr\u00fcft ob der String leer ist oder nicht."));
        functionList.add(new FunctionSignature("Number length(String s)",
                "Returns the number of characters in string <code>s</code>.",
                "Gibt die Anzahl der Zeichen im String <code>s</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("String substring(String s, Number start, Number end)",
                "Returns the substring of the specified string.",
                "Gibt den gew\u00fcnschten Teilstring zur\u00fcck."));
        functionList.add(new FunctionSignature("String left(String s, Number length)",
                "Returns the first <code>length</code> characters of the specified string.",
                "Gibt die ersten <code>length</code> Zeichen des Strings zur\u00fcck."));
        functionList.add(new FunctionSignature("String right(String s, Number length)",
                "Returns the last <code>length</code> characters of the specified string.",
                "Gibt die letzten <code>length</code> Zeichen des Strings zur\u00fcck."));
        functionList.add(new FunctionSignature("Number indexOf(String s, String search)",
                "Returns the first index of <code>search</code> in <code>s</code>.",
                "Gibt den ersten Index des String <code>search</code> innerhalb <code>s</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Number indexOf(String s, String search, Number start)",
                "Returns the first index of <code>search</code> after <code>start</code> in <code>s</code>.",
                "Gibt den ersten Index des String <code>search</code> innerhalb <code>s</code> nach Index <code>start</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Number lastIndexOf(String s, String search)",
                "Returns the last index of <code>search</code> in <code>s</code>.",
                "Gibt den letzten Index des String <code>search</code> innerhalb <code>s</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Number lastIndexOf(String s, String search, Number start)",
                "Returns the last index of <code>search</code> before <code>start</code> in <code>s</code>.",
                "Gibt den letzten Index des String <code>search</code> innerhalb <code>s</code> vor Index <code>start</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Boolean startsWith(String s, String prefix)",
                "Checks whether the string <code>s</code> starts with <code>prefix</code>.",
                "Pr\u00fcft ob der String <code>s</code> mit <code>prefix</code> beginnt."));
        functionList.add(new FunctionSignature("Boolean endsWith(String s, String suffix)",
                "Checks whether the string <code>s</code> ends with <code>suffix</code>.",
                "Pr\u00fcft ob der String <code>s</code> mit <code>suffix</code> endet."));
        functionList.add(new FunctionSignature("List split(String s, String pattern)",
                "Splits the string <code>s</code> into a list of strings by using the regular expression <code>pattern</code> as the delimiter.",
                "Teilt den String <code>s</code> in ein Array von String mit dem regul\u00e4ren Ausdruck <code>pattern</code> als Trenner."));
        functionList.add(new FunctionSignature("Boolean matches(String s, String pattern)",
                "Returns whether the string <code>s</code> matches the regular expression <code>pattern</code>.",
                "Pr\u00fcft ob der String <code>s</code> vom regul\u00e4ren Ausdruck <code>pattern</code> gematched wird."));
        functionList.add(new FunctionSignature("String replace(String s, String search, String replace)",
                "Returns a modified string by replacing all occurrences of <code>search</code> with <code>replace</code> in string <code>s</code>.",
                "Gibt den neuen String nach Suchen von <code>search</code> und Ersetzen mit <code>replace</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("String trim(String s)",
                "Returns a modified string by removing all leading and trailing whitespace from string <code>s</code>.",
                "Gibt den ver\u00e4nderten String nach Entfernung von f\u00fchrenden und nachgestellten Whitespaces zur\u00fcck."));
        functionList.add(new FunctionSignature("List newList(Object o1, ...)",
                "Returns a new list containing the specified objects.",
                "Gibt eine neue Liste mit den spezifizierten Objekten als Elemente zur\u00fcck."));
        functionList.add(new FunctionSignature("Number length(List list)",
                "Returns the number of elements in <code>list</code>.",
                "Gibt die Anzahl Elemente in <code>list</code> zur\u00fcck."));
        functionList.add(new FunctionSignature("Boolean isEmpty(List a)",
                "Returns whether the list contains any elements or not.",
                "Pr\u00fcft ob die Liste leer ist oder nicht."));
        functionList.add(new FunctionSignature("List addElement(List list, Object o1)",
                "Returns the same list after adding the object at the end of the list. Returns a new list when the list should not exist yet.",
                "Gibt die selbe Liste nach hinzuf\u00fcgen des Elementes am Ende der Liste zur\u00fcck. Gibt eine neue Liste zur\u00fcck, wenn die Liste noch nicht existiert."));
        functionList.add(new FunctionSignature("List addElement(List list, Object o1, Number index)",
                "Returns the same list after adding the object at the specified index (zero based).",
                "Gibt die selbe Liste nach hinzuf\u00fcgen des Elementes beim angegebenen Index (Null basiert) zur\u00fcck."));
        functionList.add(new FunctionSignature("List removeElementValue(List list, Object o1)",
                "Returns the same list after removing all elements with the specified value.",
                "Gibt die selbe Liste nach entfernen aller Elemente mit dem spezifizierten Wert zur\u00fcck."));
        functionList.add(new FunctionSignature("Boolean containsElement(List list, Object o1)",
                "Returns <code>true</code> when the list contains the specified element.",
                "Gibt <code>true</code> zur\u00fcck, wenn die Liste das angegebene Element enth\u00e4lt."));
        functionList.add(new FunctionSignature("Object removeElement(List list, Number index)",
                "Removes the object at the specified index (zero based) and returns the removed object.",
                "Entfernt das Objekt mit dem angegebenen Index (Null basiert) aus der Liste und gibt das entfernte Objekt zur\u00fcck."));
        functionList.add(new FunctionSignature("Object getElement(List list, Number index)",
                "Returns the object at the specified index (zero based).",
                "Gibt das Objekt mit dem angegebenen Index (Null basiert) der Liste zur\u00fcck."));
        functionList.add(new FunctionSignature("Object getRandomElement(List list, Number index)",
                "Returns a random element of the list.",
                "Gibt ein zuf\u00e4lliges Element der Liste zur\u00fcck."));
        functionList.add(new FunctionSignature("String evaluateXPathAsString(String xml, String xpath)",
                "Evaluates the XPath expression on the given XML and returns the result as a string.",
                "see <a href=\"http://www.w3.org/TR/xpath/\">XPath Specification</a>.",
                "Wertet den XPath Ausdruck aus und gibt das Resultat als String zur\u00fcck.",
                "siehe <a href=\"http://www.w3.org/TR/xpath/\">XPath Spezifikation</a>."));
        functionList.add(new FunctionSignature("Object log(Object value)",
                "Logs the specified object in the Automagic log and returns the unmodified object.",
                "Logged das Objekt im Automagic Log und gibt das Objekt unver\u00e4ndert zur\u00fcck."));
        functionList.add(new FunctionSignature("Object eval(String script)",
                "Evaluates the string as a script and returns the value of the last expression.",
                "F\u00fchrt den String als Skript aus und gibt den Wert des letzten ausgef\u00fchrten Ausdrucks zur\u00fcck."));
        functionList.add(new FunctionSignature("Number random()",
                "Returns a random number between 0.0 and 1.0 (exclusive).",
                "Gibt eine Zufallszahl zwischen 0.0 und 1.0 (exklusive) zur\u00fcck."));
        functionList.add(new FunctionSignature("Number random(Number low, Number high)",
                "Returns a random number between <code>low</code> and <code>high</code> (inclusive).",
                "Gibt eine Zufallszahl zwischen <code>low</code> und <code>high</code> (inklusive) zur\u00fcck."));
        // Passing an array of the exact size lets toArray fill it directly instead of allocating a
        // second one.
        functions = functionList.toArray(new FunctionSignature[functionList.size()]);
    }

    /**
     * Nothing to set up, since all inputs arrive with each invoke call.
     */
    public BuiltInFunctions() {
    }

    /**
     * Dispatches on method plus argumentLists.size(), so overloads such as getDate with 0, 2, 3, 4
     * or 6 arguments are told apart only by count; argumentLists is never read beyond its size.
     * Each branch pops its arguments with the first argument on top and leaves exactly one value,
     * so a call with n arguments shrinks the stack by n minus 1.
     */
    @Override
    public void invoke(Stack values, @NonNls String method, ArrayList argumentLists,
                       @NotNull ExecutionContext executionContext) {
        // The default is popped even when the variable exists, because both arguments must leave
        // the stack to keep it balanced.
        if ("getValue".equals(method) && argumentLists.size() == 2) {
            final String key = Values.toText(values.pop());
            final Object ifNotAvailable = values.pop();

            final Object result = executionContext.getVariables().get(key);

            // A variable that is set to null is handled exactly like an undefined one, so getValue
            // never yields null unless the default itself is null.
            if (result == null) {
                values.push(ifNotAvailable);
            } else {
                values.push(result);
            }
        } else if ("setValue".equals(method) && argumentLists.size() == 2) {
            // The key is popped before the value because the name is the first argument.
            final String key = Values.toText(values.pop());
            final Object value = values.pop();

            executionContext.getVariables().set(key, value);

            // is used as an expression therefore also push value on stack
            values.push(value);
        } else if ("pow".equals(method) && argumentLists.size() == 2) {
            // The first pop is the base and the second the exponent, for example pow(2, 10) gives
            // the Double 1024.0.
            values.push(Math.pow(Values.toDouble(values.pop()), Values.toDouble(values.pop())));
        } else if ("sqrt".equals(method) && argumentLists.size() == 1) {
            // Math.sqrt of a negative number gives NaN rather than throwing, and that NaN is
            // pushed as the result.
            values.push(Math.sqrt(Values.toDouble(values.pop())));
        } else if ("sin".equals(method) && argumentLists.size() == 1) {
            values.push(Math.sin(Values.toDouble(values.pop())));
        } else if ("cos".equals(method) && argumentLists.size() == 1) {
            values.push(Math.cos(Values.toDouble(values.pop())));
        } else if ("tan".equals(method) && argumentLists.size() == 1) {
            values.push(Math.tan(Values.toDouble(values.pop())));
        } else if ("asin".equals(method) && argumentLists.size() == 1) {
            values.push(Math.asin(Values.toDouble(values.pop())));
        } else if ("acos".equals(method) && argumentLists.size() == 1) {
            values.push(Math.acos(Values.toDouble(values.pop())));
        } else if ("atan".equals(method) && argumentLists.size() == 1) {
            values.push(Math.atan(Values.toDouble(values.pop())));
        } else if ("sinh".equals(method) && argumentLists.size() == 1) {
            values.push(Math.sinh(Values.toDouble(values.pop())));
        } else if ("cosh".equals(method) && argumentLists.size() == 1) {
            values.push(Math.cosh(Values.toDouble(values.pop())));
        } else if ("tanh".equals(method) && argumentLists.size() == 1) {
            values.push(Math.tanh(Values.toDouble(values.pop())));
        } else if ("toRadians".equals(method) && argumentLists.size() == 1) {
            values.push(Math.toRadians(Values.toDouble(values.pop())));
        } else if ("toDegrees".equals(method) && argumentLists.size() == 1) {
            values.push(Math.toDegrees(Values.toDouble(values.pop())));
        } else if ("addDays".equals(method) && argumentLists.size() == 2) {
            // Dates are plain millisecond longs, so adding days is arithmetic. The int count times
            // the long constant is computed in long, so large counts do not wrap at int range;
            // addDays(d, 2) gives d + 2 * 86400000 = d + 172800000.
            values.push(Values.toLong(values.pop()) + Values.toInt(values.pop()) * DateUtils.DAY_IN_MILLIS);
        } else if ("addHours".equals(method) && argumentLists.size() == 2) {
            values.push(Values.toLong(values.pop()) + Values.toInt(values.pop()) * DateUtils.HOUR_IN_MILLIS);
        } else if ("addMinutes".equals(method) && argumentLists.size() == 2) {
            values.push(Values.toLong(values.pop()) + Values.toInt(values.pop()) * DateUtils.MINUTE_IN_MILLIS);
        } else if ("addSeconds".equals(method) && argumentLists.size() == 2) {
            values.push(Values.toLong(values.pop()) + Values.toInt(values.pop()) * DateUtils.SECOND_IN_MILLIS);
        } else if ("getDate".equals(method) && argumentLists.isEmpty()) {
            // The current time is pushed as epoch milliseconds, the same long form the add
            // functions return.
            values.push(Long.valueOf(System.currentTimeMillis()));
        } else if ("getDate".equals(method) && argumentLists.size() == 2) {
            // The date string is the first argument and the pattern the second, so they are popped
            // in that order.
            final String strDate = Values.toText(values.pop());
            final String pattern = Values.toText(values.pop());

            try {
                // SimpleDateFormat built from just a pattern uses the default locale and time
                // zone, and its constructor throws IllegalArgumentException for a malformed
                // pattern, which the first catch reports.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                // Only the epoch milliseconds of the parsed Date are kept, so the result has the
                // same form as every other date value here.
                values.push(simpleDateFormat.parse(strDate).getTime());
            } catch (IllegalArgumentException e) {
                throw new EvaluationException("Pattern " + pattern + " is not valid", e);
            } catch (ParseException e) {
                throw new EvaluationException(
                        "Could not convert string " + strDate + " to a date using pattern " + pattern, e);
            }
        } else if ("getDate".equals(method) && argumentLists.size() == 3) {
            // Arguments are popped in script order, so year, month and day reach createDate in
            // that order, and only the millisecond value of the resulting date is pushed.
            values.push(DateUtils2.createDate(Values.toInt(values.pop()), Values.toInt(values.pop()),
                    Values.toInt(values.pop())).getTime());
        } else if ("getDate".equals(method) && argumentLists.size() == 6) {
            // The six script arguments fill createDateTime in script order, with 0 passed as the
            // seventh argument.
            values.push(DateUtils2.createDateTime(Values.toInt(values.pop()), Values.toInt(values.pop()),
                    Values.toInt(values.pop()), Values.toInt(values.pop()), Values.toInt(values.pop()),
                    Values.toInt(values.pop()), 0).getTime());
        } else if ("getDate".equals(method) && argumentLists.size() == 4) {
            // The first argument is a date in milliseconds and the next three are hours, minutes
            // and seconds, all handed to withTimeOfDayMillis whose return value is pushed
            // unchanged.
            values.push(DateUtils2.withTimeOfDayMillis(Values.toLong(values.pop()), Values.toInt(values.pop()),
                    Values.toInt(values.pop()), Values.toInt(values.pop())));
        } else if ("getDurationMillis".equals(method) && argumentLists.size() == 1) {
            // Parsing rules belong to Duration; nothing here catches its exceptions, so a bad
            // string fails the whole call with whatever Duration throws.
            final String durationString = Values.toText(values.pop());

            Duration duration = new Duration(durationString);

            values.push(duration.getMillis());
        } else if ("getDurationString".equals(method) && argumentLists.size() == 1) {
            long duration = Values.toLong(values.pop());

            values.push(Duration.format(duration));
        } else if ("getByteSize".equals(method) && argumentLists.size() == 1) {
            final String sizeString = Values.toText(values.pop());

            // As with durations, parsing and formatting rules live in ByteSizes and any exception
            // from it propagates unchanged.
            values.push(ByteSizes.parseSize(sizeString));
        } else if ("getByteSizeString".equals(method) && argumentLists.size() == 1) {
            long byteSize = Values.toLong(values.pop());

            values.push(ByteSizes.formatSize(byteSize));
        } else if ("toNumber".equals(method) && argumentLists.size() == 1) {
            // Returns whatever numeric type Values.toNumber produces for the argument.
            values.push(Values.toNumber(values.pop()));
        } else if ("min".equals(method) && argumentLists.size() >= 1) {
            // The first argument seeds the minimum and the loop pops the remaining size minus 1
            // arguments, so each argument is popped exactly once; min(3, 1, 2) keeps 3, replaces
            // it with 1, keeps 1.
            Number min = Values.toNumber(values.pop());

            for (int i = 1; i < argumentLists.size(); i++) {
                Number current = Values.toNumber(values.pop());
                // The comparison is strict, so among equal values the earliest argument is the one
                // returned.
                if (Values.compare(current, min) < 0) {
                    min = current;
                }
            }
            values.push(min);
        } else if ("max".equals(method) && argumentLists.size() >= 1) {
            // Same scheme as min with the comparison reversed; max(3, 7, 7) returns the first 7.
            Number max = Values.toNumber(values.pop());

            for (int i = 1; i < argumentLists.size(); i++) {
                Number current = Values.toNumber(values.pop());
                if (Values.compare(current, max) > 0) {
                    max = current;
                }
            }
            values.push(max);
        } else if ("isEmpty".equals(method) && argumentLists.size() == 1) {
            // isEmpty serves both the string and list signatures by testing the runtime type. Null
            // counts as empty, arrays and collections are empty at size 0, strings at length 0,
            // and any other object such as a number is never empty.
            final Object object = values.pop();

            if (object == null) {
                values.push(Boolean.TRUE);
            } else if (object.getClass().isArray()) {
                values.push(Array.getLength(object) == 0 ? Boolean.TRUE : Boolean.FALSE);
            } else if (object instanceof Collection) {
                values.push(((Collection) object).isEmpty());
            } else if (object instanceof String) {
                values.push(((String) object).length() == 0);
            } else {
                values.push(Boolean.FALSE);
            }
        } else if ("length".equals(method) && argumentLists.size() == 1) {
            // Like isEmpty, one branch serves strings and lists. Null has length 0, and an object
            // of another type is measured by the length of its text form. Results are pushed as
            // longs to match the other integer results.
            final Object object = values.pop();
            if (object == null) {
                values.push(0L);
            } else if (object.getClass().isArray()) {
                values.push((long) Array.getLength(object));
            } else if (object instanceof Collection) {
                values.push((long) ((Collection) object).size());
            } else if (object instanceof String) {
                values.push((long) ((String) object).length());
            } else {
                values.push((long) Values.toText(object).length());
            }
        } else if ("substring".equals(method) && argumentLists.size() == 3) {
            // The text is popped first, then begin and end. String.substring throws when begin is
            // negative, end exceeds the length or begin exceeds end.
            String text = Values.toText(values.pop());
            int begin = Values.toInt(values.pop());
            int end = Values.toInt(values.pop());

            values.push(text.substring(begin, end));
        } else if ("left".equals(method) && argumentLists.size() == 2) {
            String text = Values.toText(values.pop());
            int length = Values.toInt(values.pop());

            // The length is capped at the string's length, so left("abc", 5) gives "abc"; a
            // negative length still reaches substring and throws.
            values.push(text.substring(0, Math.min(text.length(), length)));
        } else if ("right".equals(method) && argumentLists.size() == 2) {
            String text = Values.toText(values.pop());
            int length = Values.toInt(values.pop());

            // The start is clamped at 0, so right("abcdef", 2) gives substring(4, 6) = "ef" and
            // right("ab", 5) gives the whole string; a negative length makes the start exceed the
            // length and substring throws.
            values.push(text.substring(Math.max(0, text.length() - length), text.length()));
        } else if ("indexOf".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            // The first argument is the text searched and the second the search string; -1 means
            // not found and is pushed as a long like other results.
            values.push((long) arg1.indexOf(arg2));
        } else if ("indexOf".equals(method) && argumentLists.size() == 3) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());
            int start = Values.toInt(values.pop());

            // String.indexOf treats a negative start as 0 and a start past the end simply finds
            // nothing.
            values.push((long) arg1.indexOf(arg2, start));
        } else if ("lastIndexOf".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            values.push((long) arg1.lastIndexOf(arg2));
        } else if ("lastIndexOf".equals(method) && argumentLists.size() == 3) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());
            int start = Values.toInt(values.pop());

            // With a start index the search runs backwards from that index, so a match must begin
            // at or before it.
            values.push((long) arg1.lastIndexOf(arg2, start));
        } else if ("startsWith".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            values.push(arg1.startsWith(arg2));
        } else if ("endsWith".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            values.push(arg1.endsWith(arg2));
        } else if ("split".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            // The pattern is a regular expression and String.split drops trailing empty strings,
            // so splitting "a,b,," on "," gives [a, b]. The array is copied into a
            // java.util.ArrayList because Arrays.asList returns a fixed-size list of another
            // class, which the list functions below would reject since they test for ArrayList.
            values.push(new ArrayList(Arrays.asList(arg1.split(arg2))));
        } else if ("matches".equals(method) && argumentLists.size() == 2) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());

            // String.matches needs the whole string to match the pattern, not just a part of it.
            values.push(arg1.matches(arg2));
        } else if ("replace".equals(method) && argumentLists.size() == 3) {
            String arg1 = Values.toText(values.pop());
            String arg2 = Values.toText(values.pop());
            String arg3 = Values.toText(values.pop());

            // This replace overload takes literal text, not a regex; replacing "aa" with "b" in
            // "aaa" scans left to right and gives "ba".
            values.push(arg1.replace(arg2, arg3));
        } else if ("trim".equals(method) && argumentLists.size() == 1) {
            final String text = Values.toText(values.pop());

            // String.trim strips every leading and trailing character up to and including the
            // space character, which covers tabs and line breaks.
            values.push(text.trim());
        } else if ("newList".equals(method)) {
            ArrayList result = new ArrayList();
            if (argumentLists.size() >= 1) {
                for (int i = 0; i < argumentLists.size(); i++) {
                    final Object o = values.pop();
                    result.add(o);
                }
            }
            values.push(result);
        } else if ("addElement".equals(method) && argumentLists.size() == 2) {
            final Object list = values.pop();
            final Object element = values.pop();

            // Only java.util.ArrayList is accepted as a list, matching what newList and split
            // produce. The same list instance is changed in place and pushed back, so every
            // variable holding it sees the new element.
            if (list instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) list;
                arrayList.add(element);

                values.push(arrayList);
            } else if (list == null) {
                ArrayList arrayList = new ArrayList();
                arrayList.add(element);
                values.push(arrayList);
            } else {
                throw new EvaluationException("Can not add element " + element + " since " + list + " is not a list.");
            }
        } else if ("addElement".equals(method) && argumentLists.size() == 3) {
            final Object list = values.pop();
            final Object element = values.pop();
            final int index = Values.toInt(values.pop());

            // Unlike the two-argument form, a null list is not accepted here.
            if (list instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) list;
                // ArrayList.add with an index shifts later elements right and throws
                // IndexOutOfBoundsException when the index is negative or greater than the size.
                arrayList.add(index, element);

                values.push(arrayList);
            } else {
                throw new EvaluationException(
                        "Can not add element " + element + " at index " + index + " since " + list + " is not a list.");
            }
        } else if ("removeElement".equals(method) && argumentLists.size() == 2) {
            final Object list = values.pop();
            final int index = Values.toInt(values.pop());

            if (list instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) list;
                // index is an int, so this calls remove by position, not remove by value, and the
                // removed element becomes the result; an index out of range throws
                // IndexOutOfBoundsException.
                values.push(arrayList.remove(index));
            } else {
                throw new EvaluationException(
                        "Can not remove element at index " + index + " since " + list + " is not a list.");
            }
        } else if ("removeElementValue".equals(method) && argumentLists.size() == 2) {
            final Object list = values.pop();
            final Object elementToRemove = values.pop();

            if (list instanceof ArrayList) {
                ArrayList arrayList = (ArrayList) list;
                // Removing through the iterator is what allows deleting during the pass without a
                // ConcurrentModificationException, and every equal element is removed, not just
                // the first.
                final Iterator iterator = arrayList.iterator();
                while (iterator.hasNext()) {
                    final Object next = iterator.next();

                    // Null is matched separately because equals cannot be called on a null search
                    // value, so a null search removes only null elements.
                    if (elementToRemove == null && next == null) {
                        iterator.remove();
                    } else if (elementToRemove != null && elementToRemove.equals(next)) {
                        iterator.remove();
                    }
                }
                values.push(arrayList);
            } else {
                throw new EvaluationException(
                        "Can not remove element " + elementToRemove + " since " + list + " is not a list.");
            }
        } else if ("getElement".equals(method) && argumentLists.size() == 2) {
            final Object list = values.pop();
            final int index = Values.toInt(values.pop());

            if (list instanceof ArrayList) {
                ArrayList a = (ArrayList) list;
                // ArrayList.get throws IndexOutOfBoundsException for a negative index or one at or
                // past the size.
                values.push(a.get(index));
            } else {
                throw new EvaluationException(
                        "Can not get element at index " + index + " since " + list + " is not a list.");
            }
        } else if ("getRandomElement".equals(method) && argumentLists.size() == 1) {
            final Object list = values.pop();

            if (list instanceof ArrayList) {
                ArrayList a = (ArrayList) list;
                // This check is needed because Random.nextInt throws for a bound of zero, so an
                // empty list gets a readable error instead.
                if (a.isEmpty()) {
                    throw new EvaluationException("Can not get a random element from an empty list.");
                }
                // nextInt(size) yields 0 to size minus 1, so each element is equally likely.
                values.push(a.get(new Random().nextInt(a.size())));
            } else {
                throw new EvaluationException("Can not get a random element since " + list + " is not a list.");
            }
        } else if ("containsElement".equals(method) && argumentLists.size() == 2) {
            final Object list = values.pop();
            final Object elem = values.pop();

            if (list instanceof ArrayList) {
                ArrayList a = (ArrayList) list;
                // The search stops at the first match and returns directly, with exactly one value
                // pushed on each path.
                for (Object element : a) {
                    if (elem == null && element == null) {
                        values.push(Boolean.TRUE);
                        return;
                    } else if (elem != null && elem.equals(element)) {
                        values.push(Boolean.TRUE);
                        return;
                    }
                }
                values.push(Boolean.FALSE);
            } else if (list == null) {
                values.push(Boolean.FALSE);
            } else {
                throw new EvaluationException("Can not remove element " + elem + " since " + list + " is not a list.");
            }
        } else if ("evaluateXPathAsString".equals(method) && argumentLists.size() == 2) {
            final Object arg1 = values.pop();
            final Object arg2 = values.pop();

            // Both inputs are checked for null before conversion to text, so a missing XML or
            // expression gets its own message.
            if (arg1 == null) {
                throw new EvaluationException("Can not evaluate XPath, input XML is not set.");
            }

            if (arg2 == null) {
                throw new EvaluationException("Can not evaluate XPath, XPath expression is not set.");
            }

            final String xml = Values.toText(arg1);
            final String xPath = Values.toText(arg2);

            try {
                // A fresh factory and XPath object are made on each call, so nothing is shared
                // between evaluations.
                XPathFactory xPathFactory = XPathFactory.newInstance();
                XPath xpath = xPathFactory.newXPath();

                // With XPathConstants.STRING the result is the string value of the expression,
                // which makes the cast hold. Failures of the evaluation arrive as
                // XPathExpressionException and are rewrapped with the expression and XML in the
                // message.
                values.push((String) xpath.evaluate(xPath, new InputSource(new StringReader(xml)), XPathConstants.STRING));
            } catch (XPathExpressionException e) {
                throw new EvaluationException(
                        "Can not evaluate XPath expression '" + xPath + "' on XML '" + xml + "'.", e);
            }
        } else if ("log".equals(method) && argumentLists.size() == 1) {
            // peek instead of pop leaves the argument on the stack as the function's result, so
            // log returns its input unchanged; String.valueOf turns null into the text null.
            final Object arg1 = values.peek();

            logger.log(Level.INFO, String.valueOf(arg1));
        } else if ("print".equals(method) && argumentLists.size() == 1) {
            // print and println use the same peek pattern as log, so they also return their
            // argument, and they write to standard output instead of the logger.
            final Object arg1 = values.peek();

            System.out.print(arg1);
        } else if ("println".equals(method) && argumentLists.size() == 1) {
            final Object arg1 = values.peek();

            System.out.println(arg1);
        } else if ("eval".equals(method) && argumentLists.size() == 1) {
            // String.valueOf makes a null argument the text null. The script runs with the same
            // ExecutionContext, so it can read and change the caller's variables.
            final String script = String.valueOf(values.pop());
            values.push(Values.evaluate(script, executionContext));
        } else if ("random".equals(method) && argumentLists.size() == 2) {
            final int low = Values.toInt(values.pop());
            final int high = Values.toInt(values.pop());

            // low is the first argument and high the second, and both are inclusive: low 3, high 5
            // gives nextInt(3), which is 0 to 2, so the result is 3 to 5. When high is below low
            // the bound is not positive and Random.nextInt throws IllegalArgumentException.
            values.push((long) (low + new Random().nextInt(high - low + 1)));
        } else if ("random".equals(method) && argumentLists.size() == 0) {
            // With no arguments the result is a double from 0.0 up to but not including 1.0.
            values.push(Math.random());
        } else {
            // Reached for an unknown name and also for a known name with an argument count that
            // has no branch.
            throw new EvaluationException(
                    "Unsupported method " + method + " with " + argumentLists.size() + " arguments.");
        }
    }
}
