/*
 * Covers the script language as Values.evaluate runs it on a flow's execution context: literals,
 * variables, operator precedence, control flow, ranges, built-in functions and the messages of
 * failing scripts. Before each test a fresh service and context are built, so locals set in one
 * test never reach the next. Globals go to that service's store. The fails helper expects an
 * EvaluationException and matches against its deepest cause, because the thrown exception may wrap
 * the one that carries the message.
 */
package ch.talnofen.pgam.androidautomagic.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.talnofen.pgam.androidautomagic.AppHost;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.script.function.BuiltInFunctions;
import ch.talnofen.pgam.androidautomagic.script.function.EvaluationException;
import ch.talnofen.pgam.androidautomagic.script.function.Values;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;
import ch.talnofen.pgam.androidautomagic.trigger.NamedTrigger;
import ch.talnofen.pgam.androidautomagic.util.DateUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The script language as placeholders and eval() run it: Values.evaluate on a flow's context. */
@RunWith(RobolectricTestRunner.class)
public class ScriptLanguageTest {

  private ActionManagerService service;
  private ExecutionContext context;

  @Before
  public void setUp() {
    service = new AppHost().service();
    context = new ExecutionContext(service, new NamedTrigger("Manual"), service.getGlobalVariables());
  }

  /**
   * All calls within a test share one context, so a variable assigned by one eval is visible to
   * later ones.
   */
  private Object eval(String script) {
    return Values.evaluate(script, context);
  }

  /** The script fails, and the message of the innermost cause holds the given text. */
  private void fails(String script, String message) {
    try {
      // fail throws an AssertionError, which the catch below does not take. A script that
      // evaluates without error therefore fails the test, with its result in the message.
      fail(script + " gave " + eval(script));
    } catch (EvaluationException e) {
      Throwable cause = e;
      while (cause.getCause() != null) {
        cause = cause.getCause();
      }
      // String.valueOf turns a null message into text so contains() can still run.
      assertTrue(script + ": " + cause, String.valueOf(cause.getMessage()).contains(message));
    }
  }

  @Test
  public void literalsVariablesAndAssignment() {
    // Integers come back as Long and decimals as Double.
    assertEquals(42L, eval("42"));
    assertEquals(2.5, eval("2.5"));
    assertEquals("a b", eval("\"a b\""));
    assertEquals(true, eval("true"));
    assertEquals(false, eval("false"));
    assertNull(eval("null"));
    // An unknown name reads as null rather than failing.
    assertNull(eval("unknown"));

    assertEquals(5L, eval("x = 5"));
    assertEquals(5L, context.getVariables().getLocals().get("x"));
    // Single quotes name a variable, so 'x' reads x.
    assertEquals(5L, eval("'x'"));
    // Braces inside a double-quoted string expand like placeholders.
    assertEquals("v=5", eval("\"v={x}\""));
    assertEquals(3L, eval("global_g = 3"));
    assertEquals(3L, service.getGlobalVariables().get("global_g"));
    // A name starting with global_ is stored in the service's globals, not among the locals.
    assertNull(context.getVariables().getLocals().get("global_g"));
  }

  @Test
  public void operatorsAndPrecedence() {
    // Multiplication and division bind tighter, so this is 2 + 12 - 3, which gives 11.
    assertEquals(11L, eval("2 + 3 * 4 - 6 / 2"));
    assertEquals(9L, eval("(1 + 2) * 3"));
    // Subtraction groups from the left: (10 - 4) - 3 is 3, where grouping from the right would
    // give 9.
    assertEquals(3L, eval("10 - 4 - 3"));
    assertEquals(2L, eval("100 / 10 / 5"));
    // Two integers divide as integers, dropping the fraction.
    assertEquals(3L, eval("7 / 2"));
    assertEquals(3.5, eval("7.0 / 2"));
    assertEquals(1L, eval("7 % 3 * 1"));
    assertEquals(1L, eval("7 MOD 3"));
    assertEquals(-3L, eval("-3"));
    assertEquals(3L, eval("-(-3)"));
    assertEquals(7L, eval("+7"));

    // A string plus a number concatenates, while two numeric strings add as numbers.
    assertEquals("a1", eval("\"a\" + 1"));
    assertEquals(3L, eval("\"1\" + \"2\""));
    assertEquals(true, eval("1 == 1.0"));
    assertEquals(true, eval("3 != 4"));
    // Two strings compare as text, so "2" sorts after "10".
    assertEquals(false, eval("\"2\" < \"10\""));
    assertEquals(true, eval("2 < 10"));
    // Arithmetic binds tighter than comparisons, and comparisons bind tighter than equality, so
    // this reads (3 >= 3) == (2 <= 2), which is true.
    assertEquals(true, eval("3 >= 3 == 2 <= 1 + 1"));
    assertEquals(true, eval("null < 1"));

    // && binds tighter than ||, so this is true || (false && false), which is true. Read left to
    // right it would give false.
    assertEquals(true, eval("true || false && false"));
    assertEquals(false, eval("!true or NOT true"));
    assertEquals(false, eval("true AND false"));
    assertEquals(true, eval("true ^ false"));
    assertEquals(false, eval("true xor true"));
    // Both sides short-circuit: the unknown function on the right is never called.
    assertEquals(false, eval("false && nosuch()"));
    assertEquals(true, eval("true || nosuch()"));
  }

  @Test
  public void controlFlowBlocksAndLists() {
    assertEquals("yes", eval("if (1 < 2) \"yes\" else \"no\""));
    // A null condition counts as false.
    assertEquals("no", eval("if (null) \"yes\" else \"no\""));
    assertNull(eval("if (false) 1"));
    // A while loop yields the value of its last body run, here i once it reaches 5. It yields null
    // when the body never runs.
    assertEquals(5L, eval("{i = 0; while (i < 5) i = i + 1}"));
    assertNull(eval("while (false) 1"));
    assertEquals(10L, eval("{s = 0; for (i in [1 to 4]) s = s + i; s}"));
    assertEquals("c", eval("for (e in split(\"a,b,c\", \",\")) e"));
    assertNull(eval("for (i in newList()) i"));
    // A nested block does not scope its variables, so a and b stay visible after it.
    assertEquals(3L, eval("{ {a = 1; b = 2}; a + b }"));

    assertEquals(Arrays.asList(1L, 2L, 3L), eval("[1 to 3]"));
    // Without a step, a range counts down when from exceeds to.
    assertEquals(Arrays.asList(3L, 2L, 1L), eval("[3 to 1]"));
    assertEquals(Arrays.asList(1L, 4L, 7L), eval("[1 to 8, 3]"));
    // A negative step walks downward, giving 5 and then 3, and stops before passing 2.
    assertEquals(Arrays.asList(5L, 3L), eval("[5 to 2, -2]"));
  }

  @Test
  public void mathsDatesDurationsAndSizes() {
    assertEquals(1024.0, eval("pow(2, 10)"));
    assertEquals(4.0, eval("sqrt(16)"));
    assertEquals(2.0, (Double) eval("sin(toRadians(90)) + cos(0) - tan(0) - atan(0)"), 1e-9);
    assertEquals(180.0, (Double) eval("toDegrees(acos(-1)) + asin(0) + sinh(0) + tanh(0) + cosh(0) - 1"), 1e-9);
    assertEquals(1L, eval("min(3, 1, 2)"));
    assertEquals(3.5, eval("max(3, 3.5, 2)"));
    assertEquals(42L, eval("toNumber(\"42\")"));
    // Both bounds of random(min, max) are inclusive, so equal bounds return that value.
    assertEquals(4L, eval("random(4, 4)"));
    double random = (Double) eval("random()");
    assertTrue(random >= 0 && random < 1);

    long day = DateUtils2.createDate(2020, 5, 17).getTime();
    assertEquals(day, eval("getDate(2020, 5, 17)"));
    assertEquals(day, eval("getDate(\"17.05.2020\", \"dd.MM.yyyy\")"));
    // 13 h 14 min 15 s is 46,800,000 + 840,000 + 15,000 ms.
    assertEquals(day + 47_655_000L, eval("getDate(2020, 5, 17, 13, 14, 15)"));
    // The four-argument form replaces the time of day of the given date. 23:00 becomes 01:02:03,
    // which is 3,723,000 ms after midnight.
    assertEquals(day + 3_723_000L, eval("getDate(getDate(2020, 5, 17, 23, 0, 0), 1, 2, 3)"));
    assertEquals(day + 86_400_000L + 3_600_000L + 60_000L + 1_000L,
        eval("addSeconds(addMinutes(addHours(addDays(" + day + ", 1), 1), 1), 1)"));
    assertTrue((Long) eval("getDate()") > day);

    // 1 h 30 min is 90 × 60,000 ms.
    assertEquals(5_400_000L, eval("getDurationMillis(\"1h 30m\")"));
    assertEquals("1h 30m", eval("getDurationString(5400000)"));
    // A kilobyte counts 1024 bytes here: 10 × 1024 + 15 = 10255.
    assertEquals(10_255L, eval("getByteSize(\"10kb 15b\")"));
    assertEquals("10kb 15b", eval("getByteSizeString(10255)"));
  }

  @Test
  public void stringsAndLists() {
    assertEquals(true, eval("isEmpty(\"\")"));
    assertEquals(true, eval("isEmpty(null)"));
    assertEquals(false, eval("isEmpty(newList(1))"));
    assertEquals(3L, eval("length(\"abc\")"));
    assertEquals(2L, eval("length(newList(1, 2))"));
    // The end index is exclusive, so only characters 1 and 2 are taken.
    assertEquals("bc", eval("substring(\"abcdef\", 1, 3)"));
    assertEquals("ab", eval("left(\"abcdef\", 2)"));
    assertEquals("ef", eval("right(\"abcdef\", 2)"));
    // A count beyond the length returns the whole string.
    assertEquals("abc", eval("left(\"abc\", 9)"));
    assertEquals(2L, eval("indexOf(\"abcabc\", \"c\")"));
    assertEquals(5L, eval("indexOf(\"abcabc\", \"c\", 3)"));
    assertEquals(3L, eval("lastIndexOf(\"abcabc\", \"a\")"));
    // The search runs backward from index 2, so it finds the first "a".
    assertEquals(0L, eval("lastIndexOf(\"abcabc\", \"a\", 2)"));
    assertEquals(true, eval("startsWith(\"abc\", \"ab\") && endsWith(\"abc\", \"bc\")"));
    assertEquals(true, eval("matches(\"abc\", \"a.c\")"));
    assertEquals("a-b-", eval("replace(\"aXbX\", \"X\", \"-\")"));
    assertEquals("x", eval("trim(\"  x  \")"));
    assertEquals(Arrays.asList("a", "b"), eval("split(\"a,b\", \",\")"));

    assertEquals(Arrays.asList(1L, 2L, 3L), eval("newList(1, 2, 3)"));
    // With an index the element is inserted at that place. Without one it is appended, and a null
    // list starts a new list.
    assertEquals(Arrays.asList("a", "b", "c"), eval("addElement(newList(\"a\", \"c\"), \"b\", 1)"));
    assertEquals(Arrays.asList("a", "b"), eval("addElement(newList(\"a\"), \"b\")"));
    assertEquals(Arrays.asList("b"), eval("addElement(null, \"b\")"));
    // removeElement returns the element it removed, not the list.
    assertEquals("a", eval("removeElement(newList(\"a\", \"b\"), 0)"));
    // Every element equal to the value is removed, not just the first.
    assertEquals(Arrays.asList("b"), eval("removeElementValue(newList(\"a\", \"b\", \"a\"), \"a\")"));
    assertEquals("b", eval("getElement(newList(\"a\", \"b\"), 1)"));
    assertEquals("z", eval("getRandomElement(newList(\"z\"))"));
    assertEquals(true, eval("containsElement(newList(\"a\", 1), 1)"));
    assertEquals(false, eval("containsElement(newList(\"a\"), \"b\")"));
    assertEquals(false, eval("containsElement(null, \"b\")"));
  }

  @Test
  public void variablesXPathEvalAndLog() {
    assertEquals(7L, eval("getValue(\"nope\", 7)"));
    // setValue returns the value it stores, and the right operand already sees zz as 8, giving 16.
    assertEquals(16L, eval("setValue(\"zz\", 8) + zz"));
    assertEquals(8L, eval("getValue(\"zz\", 7)"));
    assertEquals("hi", eval("evaluateXPathAsString(\"<a><b>hi</b></a>\", \"/a/b\")"));
    assertEquals(3L, eval("eval(\"1 + 2\")"));

    final List<String> logged = new ArrayList<>();
    Handler handler = new Handler() {
      @Override
      public void publish(LogRecord record) {
        logged.add(record.getMessage());
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    };
    Logger logger = Logger.getLogger(BuiltInFunctions.class.getName());
    logger.addHandler(handler);
    try {
      // log returns its argument and writes it as text to the BuiltInFunctions logger. The handler
      // is removed in finally so it never outlives this test.
      assertEquals(4L, eval("log(2 + 2)"));
    } finally {
      logger.removeHandler(handler);
    }
    assertEquals(Arrays.asList("4"), logged);
  }

  @Test
  public void errorPaths() {
    // Parse errors give the start and end offsets of the failing spot in parentheses.
    fails("1 +", "arithmetic multiplicative term expected (3-3)");
    fails("1 2", "possibly more than one expression found");
    fails("(1 + 2", "\")\" expected (6-6)");
    fails("\"abc", "unterminated string (0-4)");
    fails("{a = 1 b = 2}", "';' expected");
    fails("1 # 2", "illegal character '#'");

    fails("while (true) 1", "too many iterations in while loop");
    fails("for (i in [1 to 10001]) i", "too many iterations in for loop");
    // A for loop may run at most 10000 iterations, and one more fails.
    assertEquals(10000L, eval("for (i in [1 to 10000]) i"));

    fails("\"a\" - 1", "can not apply operation");
    fails("\"a\" * 2", "can not apply operation");
    fails("!1", "Could not convert value '1' to boolean");
    fails("for (i in 5) i", "must return a collection");
    fails("[\"a\" to 3]", "from must be a number");
    // A negative step is rejected when the range counts upward.
    fails("[1 to 5, -1]", "illegal step size -1");
    fails("[1 to 5, 0]", "step size must not be zero");
    fails("toNumber(\"x\")", "can not convert value 'x' to number");
    fails("getElement(\"a\", 0)", "is not a list");
    fails("nosuch(1)", "Unsupported method nosuch with 1 arguments");
    fails("1 / 0", "/ by zero");
    fails("evaluateXPathAsString(\"<a>\", \"/a\")", "XML document structures");
    fails("eval(\"1 +\")", "arithmetic multiplicative term expected");
  }
}
