/*
 * Static helpers for converting, combining and comparing script values, plus a one-shot evaluator
 * for expression text. toNumber normalizes integral values to Long and fractional values to
 * Double, and the arithmetic and compare methods use that split to choose between long and double
 * math. equalValues combines the numeric check, toNumber and compare, and falls back to comparing
 * text. evaluate runs the lexer, parser, tree builder and ExpressionInterpreter in sequence and
 * returns the interpreter's value. Conversion and evaluation failures surface as
 * EvaluationException.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.parser.BufferedTokenStream;
import ch.talnofen.pgam.androidautomagic.parser.ExpressionParser;
import ch.talnofen.pgam.androidautomagic.parser.Lexer;
import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.d.expression.Element;

import java.io.StringReader;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Values {

    public static String toText(Object value) {
        return String.valueOf(value);
    }

    /**
     * Accepts only Boolean objects and the exact lowercase strings 'true' and 'false'. Inputs such
     * as 'TRUE', '1' or null throw EvaluationException.
     */
    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof String) {
            String stringVal = (String) value;
            if ("true".equals(stringVal)) {
                return true;
            } else if ("false".equals(stringVal)) {
                return false;
            }
        }

        throw new EvaluationException("Could not convert value '" + value + "' to boolean");
    }

    public static Number toNumber(Object value) {
        // Boxed integral types widen to Long and Float widens to Double, so the arithmetic helpers
        // only ever see the two types they branch on.
        if (value instanceof Byte) {
            return (long) (Byte) value;
        } else if (value instanceof Short) {
            return (long) (Short) value;
        } else if (value instanceof Integer) {
            return (long) (Integer) value;
        } else if (value instanceof Long) {
            return (Long) value;
        } else if (value instanceof Float) {
            return (double) (Float) value;
        } else if (value instanceof Double) {
            return (Double) value;
        }

        // Other objects are judged by their text form, tried as long first. So '42' becomes Long
        // 42, while '4.2' fails the long check and becomes Double 4.2.
        if (isLong(value)) {
            return toLong(value);
        }

        if (isDouble(value)) {
            return toDouble(value);
        }

        throw new EvaluationException("can not convert value '" + value + "' to number");
    }

    /**
     * A Number is converted directly, and anything else is parsed from String.valueOf, with a
     * NumberFormatException wrapped in EvaluationException. toLong and toInt follow the same
     * pattern, so they truncate a Double such as 3.7 to 3.
     */
    public static double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        String stringValue = String.valueOf(value);
        try {
            return Double.parseDouble(stringValue);
        } catch (NumberFormatException e) {
            throw new EvaluationException("can not convert value '" + value + "' to number", e);
        }
    }

    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String stringValue = String.valueOf(value);
        try {
            return Long.parseLong(stringValue);
        } catch (NumberFormatException e) {
            throw new EvaluationException("can not convert value '" + value + "' to number", e);
        }
    }

    public static int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        String stringValue = String.valueOf(value);
        try {
            return Integer.parseInt(stringValue);
        } catch (NumberFormatException e) {
            throw new EvaluationException("can not convert value '" + value + "' to number", e);
        }
    }

    public static boolean isNumeric(Object value) {
        return isLong(value) || isDouble(value);
    }

    /**
     * Any value whose text parses as a double counts, including integral text such as '5', so
     * isNumeric accepts everything isLong does. null becomes the text 'null' and is rejected.
     */
    public static boolean isDouble(Object value) {
        boolean double_;
        if (value instanceof Double) {
            double_ = true;
        } else {
            String stringValue = String.valueOf(value);
            try {
                Double.parseDouble(stringValue);
                double_ = true;
            } catch (NumberFormatException e) {
                double_ = false;
            }
        }
        return double_;
    }

    /**
     * An Integer such as 5 is not a Long, but its text '5' parses, so it still counts as long.
     */
    public static boolean isLong(Object value) {
        boolean long_;
        if (value instanceof Long) {
            long_ = true;
        } else {
            String stringValue = String.valueOf(value);
            try {
                Long.parseLong(stringValue);
                long_ = true;
            } catch (NumberFormatException e) {
                long_ = false;
            }
        }
        return long_;
    }

    // Arithmetic stays integral only when both operands are Long, otherwise it is done in double
    public static Number add(Number v1, Number v2) {
        if (v1 instanceof Long && v2 instanceof Long) {
            return v1.longValue() + v2.longValue();
        } else {
            return v1.doubleValue() + v2.doubleValue();
        }
    }

    public static Number subtract(Number v1, Number v2) {
        if (v1 instanceof Long && v2 instanceof Long) {
            return v1.longValue() - v2.longValue();
        } else {
            return v1.doubleValue() - v2.doubleValue();
        }
    }

    public static Number multiply(Number v1, Number v2) {
        if (v1 instanceof Long && v2 instanceof Long) {
            return v1.longValue() * v2.longValue();
        } else {
            return v1.doubleValue() * v2.doubleValue();
        }
    }

    /**
     * With two Long operands the division truncates, and a zero divisor throws
     * ArithmeticException. Mixed operands give a double result, so 7L / 2L is 3 but 7L / 2.0 is
     * 3.5.
     */
    public static Number divide(Number v1, Number v2) {
        if (v1 instanceof Long && v2 instanceof Long) {
            return v1.longValue() / v2.longValue();
        } else {
            return v1.doubleValue() / v2.doubleValue();
        }
    }

    public static Number remainder(Number v1, Number v2) {
        if (v1 instanceof Long && v2 instanceof Long) {
            return v1.longValue() % v2.longValue();
        } else {
            return v1.doubleValue() % v2.doubleValue();
        }
    }

    /**
     * Mixed operands are compared as doubles, so 7L against 7.0 gives 0.
     */
    public static int compare(Number v1, Number v2) {
        int i;
        if (v1 instanceof Long && v2 instanceof Long) {
            i = ((Long) v1).compareTo((Long) v2);
        } else {
            i = Double.compare(v1.doubleValue(), v2.doubleValue());
        }
        return i;
    }

    public static Number negate(Number n) {
        if (n instanceof Long) {
            // The result keeps the operand's kind: a Long stays integral, and any other Number is
            // negated as a double.
            return (Number) (-n.longValue());
        } else {
            return (Number) (-n.doubleValue());
        }
    }

    public static boolean equalValues(@Nullable Object v1, @Nullable Object v2) {
        boolean equal;
        // Two nulls are equal, and a single null equals nothing.
        if (v1 != null || v2 != null) {
            if (v1 != null && v2 != null) {
                // Numeric values compare by magnitude across types, so '1' equals 1.0. Here '1'
                // becomes Long 1, 1.0 stays Double, and compare falls back to double math.
                if (isNumeric(v1) && isNumeric(v2)) {
                    Number n1 = toNumber(v1);
                    Number n2 = toNumber(v2);
                    equal = compare(n1, n2) == 0;
                } else {
                    // Non-numeric pairs compare by their text, so Boolean true equals the string
                    // 'true'.
                    equal = v1.toString().equals(v2.toString());
                }
            } else {
                equal = false;
            }
        } else {
            equal = true;
        }
        return equal;
    }

    public static Object evaluate(@NotNull String text, @NotNull ExecutionContext executionContext) {
        try {
            ExpressionParser expressionParser = new ExpressionParser();

            Lexer expressionLexer = new Lexer(new StringReader(text));
            BufferedTokenStream expressionTokenStream = new BufferedTokenStream(expressionLexer);

            expressionParser.parse(expressionTokenStream);
            ParseNode parseResult = expressionParser.getResult();

            // A non-empty list from collectTokens is treated as parse errors and stops evaluation
            // before the tree is built.
            ArrayList errorMessages = parseResult.collectTokens();
            if (!errorMessages.isEmpty()) {
                throw new EvaluationException("Could not evaluate expression '" + text + "' due to errors: " + errorMessages);
            }

            // Each call creates a fresh interpreter with a new BuiltInFunctions instance.
            ExpressionInterpreter expressionInterpreter = new ExpressionInterpreter(executionContext, new BuiltInFunctions());

            Element rootNode = (Element) parseResult.build();
            rootNode.accept(expressionInterpreter);

            // The result is the value peekValue reports after the visit over the whole tree.
            return expressionInterpreter.peekValue();
        } catch (Exception e) {
            // Every failure is wrapped again here, including the parse-error EvaluationException
            // thrown above, so the detailed message ends up in the cause.
            throw new EvaluationException("Could not evaluate expression '" + text + "'", e);
        }
    }

}
