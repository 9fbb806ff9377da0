/*
 * Evaluates a parsed expression tree as a visitor, using one operand stack: leaf visits push
 * values, operator visits evaluate their operands, pop them right first and push one result.
 * Variables are read from and written to the execution context, function calls go to the
 * FunctionInvoker, and while loops, for loops, conditionals and number ranges are evaluated here
 * as well. Type errors, unsupported operators and iteration limits raise EvaluationException.
 * After a visit, peekValue gives the result.
 */
package ch.talnofen.pgam.androidautomagic.script.function;

import ch.talnofen.pgam.androidautomagic.parser.TokenTest;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;
import ch.talnofen.pgam.androidautomagic.d.expression.AdditiveExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.ArgumentList;
import ch.talnofen.pgam.androidautomagic.d.expression.AssignmentExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.BitwiseExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.Block;
import ch.talnofen.pgam.androidautomagic.d.expression.ComparisonExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.Conditional;
import ch.talnofen.pgam.androidautomagic.d.expression.Element;
import ch.talnofen.pgam.androidautomagic.d.expression.Token;
import ch.talnofen.pgam.androidautomagic.d.expression.ExpressionListNode;
import ch.talnofen.pgam.androidautomagic.d.expression.FalseLiteralNode;
import ch.talnofen.pgam.androidautomagic.d.expression.FloatingPointLiteralNode;
import ch.talnofen.pgam.androidautomagic.d.expression.ForNode;
import ch.talnofen.pgam.androidautomagic.d.expression.FunctionCall;
import ch.talnofen.pgam.androidautomagic.d.expression.Grouping;
import ch.talnofen.pgam.androidautomagic.d.expression.Identifier;
import ch.talnofen.pgam.androidautomagic.d.expression.IdentifierNode;
import ch.talnofen.pgam.androidautomagic.d.expression.Keyword;
import ch.talnofen.pgam.androidautomagic.d.expression.Literal;
import ch.talnofen.pgam.androidautomagic.d.expression.LogicalExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.MultiplicativeExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.Negation;
import ch.talnofen.pgam.androidautomagic.d.expression.Priority1Expression;
import ch.talnofen.pgam.androidautomagic.d.expression.Priority2Expression;
import ch.talnofen.pgam.androidautomagic.d.expression.Punctuation;
import ch.talnofen.pgam.androidautomagic.d.expression.Separator;
import ch.talnofen.pgam.androidautomagic.d.expression.ShiftExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.Terminator;
import ch.talnofen.pgam.androidautomagic.d.expression.UnaryExpression;
import ch.talnofen.pgam.androidautomagic.d.expression.UnknownNode;
import ch.talnofen.pgam.androidautomagic.d.expression.Value;
import ch.talnofen.pgam.androidautomagic.d.expression.Visitor;
import ch.talnofen.pgam.androidautomagic.d.expression.Whitespace;
import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.util.PlaceholderFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Stack;

import org.jetbrains.annotations.NotNull;

public class ExpressionInterpreter implements Visitor
{
  @NotNull
  private ExecutionContext scriptContext;
  @NotNull
  private FunctionInvoker functions;
  /**
   * Shared by all visits: each evaluating visit leaves its result on top, binary operators pop the
   * right value before the left, and function calls receive it directly.
   */
  @NotNull
  private Stack stack;

  public ExpressionInterpreter(@NotNull ExecutionContext scriptContext, @NotNull FunctionInvoker functions)
  {
    this.scriptContext = scriptContext;
    this.functions = functions;
    this.stack = new Stack();
  }

  /**
   * Reads the top result without removing it; java.util.Stack throws EmptyStackException when
   * nothing has been pushed.
   */
  public Object peekValue()
  {
    return stack.peek();
  }

  /**
   * Structural nodes push nothing themselves; they only pass the visitor to their children.
   */
  @Override
  public void visit(@NotNull Element element)
  {
    element.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Whitespace whitespace)
  {
    whitespace.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Separator separator)
  {
    separator.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Terminator terminator)
  {
    terminator.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Keyword keyword)
  {
    keyword.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Punctuation punctuation)
  {
    punctuation.acceptChildren(this);
  }

  @Override
  public void visit(@NotNull Identifier identifier)
  {
    // The text always loses its first and last characters; only if the full text contains '{' is
    // the rest expanded through PlaceholderFormatter with the context, otherwise it is pushed as
    // is.
    final String string = identifier.getNode().getText();
    final String identifierWithoutBraces = string.substring(1, string.length() - 1);

    if(string.indexOf('{') != -1)   // try to expand
    {
      final String expandedString = PlaceholderFormatter.format(scriptContext, identifierWithoutBraces);
      stack.push(expandedString);
    }
    else
    {
      stack.push(identifierWithoutBraces);
    }
  }

  @Override
  public void visit(@NotNull FloatingPointLiteralNode literal)
  {
    stack.push(Double.valueOf(literal.getNode().getText()));
  }

  /**
   * Parses the node's whole text as a long, so it must be a plain integer such as -5 or 42,
   * otherwise Long.valueOf throws NumberFormatException.
   */
  @Override
  public void visit(@NotNull Negation negation)
  {
    stack.push(Long.valueOf(negation.getNode().getText()));
  }

  @Override
  public void visit(@NotNull UnaryExpression unary)
  {
    // Children are visited first so the operand's value is on top. NOT pushes the negated
    // Values.toBoolean, PLUS leaves the value unchanged, MINUS negates its numeric form, and any
    // other operator leaves whatever the children pushed.
    unary.acceptChildren(this);

    if(unary.getOperator() == TokenType2.NOT)
    {
      boolean value = Values.toBoolean(stack.pop());
      stack.push(!value);
    }
    else if(unary.getOperator() == TokenType2.PLUS)
    {
      Object value = stack.pop();
      stack.push(value);
    }
    else if(unary.getOperator() == TokenType2.MINUS)
    {
      Object value = stack.pop();
      stack.push(Values.negate(Values.toNumber(value)));
    }
  }

  @Override
  public void visit(@NotNull IdentifierNode identifierNode)
  {
    // Children are visited before the lookup, and any values they push stay below the variable's
    // value.
    identifierNode.acceptChildren(this);

    String identifier = identifierNode.getNode().getText();
    // Single-quoted names are unquoted: 'my var' is looked up as my var; a lone quote is kept,
    // since the length must exceed 1.
    if(identifier.startsWith("'") && identifier.endsWith("'") && identifier.length() > 1)
    {
      identifier = identifier.substring(1, identifier.length() - 1);
    }

    Object value = scriptContext.getVariables().get(identifier);
    stack.push(value);
  }

  @Override
  public void visit(@NotNull Priority1Expression priority1)
  {
    TokenTest operator = priority1.getOperator();

    // Short-circuit AND: when Values.toBoolean rejects the left value, the right operand is never
    // evaluated and the left value itself stays on the stack unconverted; otherwise both are
    // popped and their boolean AND is pushed.
    if(operator == TokenType2.AND)
    {
      priority1.getLeftOperand().accept(this);

      if(Values.toBoolean(stack.peek()))
      {
        priority1.getRightOperand().accept(this);

        boolean right = Values.toBoolean(stack.pop());
        boolean left = Values.toBoolean(stack.pop());
        stack.push(left && right);
      }
    }
    else if(operator == TokenType2.MULT || operator == TokenType2.DIV || operator == TokenType2.MOD)
    {
      priority1.getLeftOperand().accept(this);
      priority1.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      // Both values are checked before conversion, so a non-numeric operand raises
      // EvaluationException instead of reaching Values.
      if(!Values.isNumeric(right) || !Values.isNumeric(left))
      {
        throw new EvaluationException("can not apply operation " + operator + " to values '" + right + "' and '" + left
            + "'");
      }

      Number rightNumber = Values.toNumber(right);
      Number leftNumber = Values.toNumber(left);

      if(operator == TokenType2.MULT)
      {
        stack.push(Values.multiply(leftNumber, rightNumber));
      }
      else if(operator == TokenType2.DIV)
      {
        stack.push(Values.divide(leftNumber, rightNumber));
      }
      else
      {
        stack.push(Values.remainder(leftNumber, rightNumber));
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull Priority2Expression priority2)
  {
    TokenTest operator = priority2.getOperator();

    // Short-circuit OR, the mirror of AND: a left value that converts to true stays on the stack
    // as the result and the right operand is skipped.
    if(operator == TokenType2.OR)
    {
      priority2.getLeftOperand().accept(this);

      if(!Values.toBoolean(stack.peek()))
      {
        priority2.getRightOperand().accept(this);

        boolean right = Values.toBoolean(stack.pop());
        boolean left = Values.toBoolean(stack.pop());
        stack.push(left || right);
      }
    }
    else if(operator == TokenType2.XOR)
    {
      // XOR always evaluates both operands; there is no short-circuit.
      priority2.getLeftOperand().accept(this);
      priority2.getRightOperand().accept(this);
      boolean right = Values.toBoolean(stack.pop());
      boolean left = Values.toBoolean(stack.pop());
      stack.push(left ^ right);
    }
    else if(operator == TokenType2.PLUS || operator == TokenType2.MINUS)
    {
      priority2.getLeftOperand().accept(this);
      priority2.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      // When Values.isNumeric rejects either value, PLUS joins their string forms, with null
      // written as "null": if it rejects left "ab", then with right 5 the result is "ab5". MINUS
      // has no such fallback and throws.
      if(!Values.isNumeric(right) || !Values.isNumeric(left))
      {
        if(operator == TokenType2.PLUS)
        {
          stack.push("" + left + right);
        }
        else
        {
          throw new EvaluationException("can not apply operation " + operator + " to values '" + left + "' and '"
              + right + "'");
        }
      }
      else
      {
        Number rightNumber = Values.toNumber(right);
        Number leftNumber = Values.toNumber(left);

        if(operator == TokenType2.PLUS)
        {
          stack.push(Values.add(leftNumber, rightNumber));
        }
        else
        {
          stack.push(Values.subtract(leftNumber, rightNumber));
        }
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull MultiplicativeExpression multiplicative)
  {
    // The left operand must be an IdentifierNode (the cast fails otherwise) and is never
    // evaluated; the right value is stored under its name and read by peek, so it also stays on
    // the stack as the expression's result.
    final IdentifierNode variable = (IdentifierNode) multiplicative.getLeftOperand();
    final TokenTest operator = multiplicative.getOperator();

    if(operator == TokenType2.ASSIGN)
    {
      multiplicative.getRightOperand().accept(this);

      String variableName = variable.getName();
      scriptContext.getVariables().set(variableName, stack.peek());
    }
    else
    {
      throw new EvaluationException("Operation " + operator + " is not supported.");
    }
  }

  @Override
  public void visit(@NotNull AssignmentExpression assignment)
  {
    TokenTest operator = assignment.getOperator();

    // OR and XOR here behave exactly as in the Priority2Expression visit, including leaving the
    // unconverted left value when OR short-circuits.
    if(operator == TokenType2.OR)
    {
      assignment.getLeftOperand().accept(this);

      if(!Values.toBoolean(stack.peek()))
      {
        assignment.getRightOperand().accept(this);

        boolean right = Values.toBoolean(stack.pop());
        boolean left = Values.toBoolean(stack.pop());
        stack.push(left || right);
      }
    }
    else if(operator == TokenType2.XOR)
    {
      assignment.getLeftOperand().accept(this);
      assignment.getRightOperand().accept(this);
      boolean right = Values.toBoolean(stack.pop());
      boolean left = Values.toBoolean(stack.pop());
      stack.push(left ^ right);
    }
    else
    {
      throw new EvaluationException("Operation " + operator + " is not supported.");
    }
  }

  @Override
  public void visit(@NotNull ShiftExpression shift)
  {
    TokenTest operator = shift.getOperator();

    // Same short-circuit AND as in the Priority1Expression visit; every other operator is
    // rejected.
    if(operator == TokenType2.AND)
    {
      shift.getLeftOperand().accept(this);

      if(Values.toBoolean(stack.peek()))
      {
        shift.getRightOperand().accept(this);

        boolean right = Values.toBoolean(stack.pop());
        boolean left = Values.toBoolean(stack.pop());
        stack.push(left && right);
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull ComparisonExpression comparison)
  {
    TokenTest operator = comparison.getOperator();

    if(operator == TokenType2.EQ || operator == TokenType2.NOT_EQ)
    {
      comparison.getLeftOperand().accept(this);
      comparison.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      // Both operands are always evaluated; Values.equalValues decides equality and NOT_EQ pushes
      // its negation.
      boolean equal = Values.equalValues(left, right);

      if(operator == TokenType2.EQ)
      {
        stack.push(equal);
      }
      else
      {
        stack.push(!equal);
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull LogicalExpression logical)
  {
    TokenTest operator = logical.getOperator();

    if(operator == TokenType2.LT || operator == TokenType2.GT || operator == TokenType2.LT_EQ ||
       operator == TokenType2.GT_EQ)
    {
      logical.getLeftOperand().accept(this);
      logical.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      // The order of checks decides the comparison: two Strings compare lexically, before any
      // numeric test, so "10" < "9" is true; two Booleans order false before true; two numbers go
      // through Values.compare; other non-null pairs compare their toString forms; null sorts
      // below any non-null value and equals null.
      int result;
      if(left instanceof String && right instanceof String)
      {
        result = ((String) left).compareTo((String) right);
      }
      else if(left instanceof Boolean && right instanceof Boolean)
      {
        result = ((Boolean) left).compareTo((Boolean) right);
      }
      else if(Values.isNumeric(left) && Values.isNumeric(right))
      {
        Number rightNumber = Values.toNumber(right);
        Number leftNumber = Values.toNumber(left);

        result = Values.compare(leftNumber, rightNumber);
      }
      else if(left != null && right != null)
      {
        result = left.toString().compareTo(right.toString());
      }
      else if(left == null && right == null)
      {
        result = 0;
      }
      else if(left == null)
      {
        result = -1;
      }
      else
      {
        result = 1;
      }

      if(operator == TokenType2.LT)
      {
        stack.push(result < 0);
      }
      else if(operator == TokenType2.GT)
      {
        stack.push(result > 0);
      }
      else if(operator == TokenType2.LT_EQ)
      {
        stack.push(result <= 0);
      }
      else
      {
        stack.push(result >= 0);
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull AdditiveExpression additive)
  {
    TokenTest operator = additive.getOperator();

    if(operator == TokenType2.PLUS || operator == TokenType2.MINUS)
    {
      additive.getLeftOperand().accept(this);
      additive.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      if(!Values.isNumeric(right) || !Values.isNumeric(left))
      {
        if(operator == TokenType2.PLUS)
        {
          // As in the Priority2Expression visit, PLUS falls back to string joining when either
          // value is not numeric, while MINUS throws.
          stack.push("" + left + right);
        }
        else
        {
          throw new EvaluationException("can not apply operation " + operator + " to values '" + left + "' and '"
              + right + "'");
        }
      }
      else
      {
        Number rightNumber = Values.toNumber(right);
        Number leftNumber = Values.toNumber(left);

        if(operator == TokenType2.PLUS)
        {
          stack.push(Values.add(leftNumber, rightNumber));
        }
        else
        {
          stack.push(Values.subtract(leftNumber, rightNumber));
        }
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull BitwiseExpression bitwise)
  {
    TokenTest operator = bitwise.getOperator();

    // Same arithmetic as the Priority1Expression visit: both values must be numeric and MOD goes
    // to Values.remainder.
    if(operator == TokenType2.MULT || operator == TokenType2.DIV || operator == TokenType2.MOD)
    {
      bitwise.getLeftOperand().accept(this);
      bitwise.getRightOperand().accept(this);
      Object right = stack.pop();
      Object left = stack.pop();

      if(!Values.isNumeric(left) || !Values.isNumeric(right))
      {
        throw new EvaluationException("can not apply operation " + operator + " to values '" + left + "' and '" + right
            + "'");
      }

      Number leftNumber = Values.toNumber(left);
      Number rightNumber = Values.toNumber(right);

      if(operator == TokenType2.MULT)
      {
        stack.push(Values.multiply(leftNumber, rightNumber));
      }
      else if(operator == TokenType2.DIV)
      {
        stack.push(Values.divide(leftNumber, rightNumber));
      }
      else
      {
        stack.push(Values.remainder(leftNumber, rightNumber));
      }
    }
    else
    {
      throw new EvaluationException("Illegal operation " + operator);
    }
  }

  @Override
  public void visit(@NotNull FunctionCall functionCall)
  {
    String functionName = functionCall.getName();
    ArrayList arguments = functionCall.getArguments();

    // Arguments are visited from last to first, so the first argument's value is pushed last and
    // sits on top when the invoker runs; the unevaluated argument nodes are passed along too.
    for(int i = arguments.size() - 1; i >= 0; i--)
    {
      Element argument = (Element) arguments.get(i);
      argument.accept(this);
    }

    functions.invoke(stack, functionName, arguments, scriptContext);
  }

  @Override
  public void visit(@NotNull ExpressionListNode expressionList)
  {
    // Before each expression runs, the previous expression's value is popped, so with three
    // expressions only the third's value is left on the stack.
    int stackSizeAtStart = stack.size();

    for(Element expression : (ArrayList<Element>) expressionList.getExpressionChildren())
    {
      if(stack.size() > stackSizeAtStart)
      {
        stack.pop();
      }

      expression.accept(this);
    }
  }

  @Override
  public void visit(@NotNull Block block)
  {
    // The first value is the condition and the second the body; only Boolean.TRUE continues, so a
    // condition of 1 or "true" ends the loop. If the condition stays true, the body runs 10001
    // times and then the loop throws without testing the condition again.
    int i = 0;
    int stackSizeAtStart = stack.size();

    do
    {
      block.getFirstValue().accept(this);

      if(!Boolean.TRUE.equals(stack.pop()))
      {
        // A loop whose body never ran yields null.
        if(stack.size() == stackSizeAtStart)
        {
          stack.push(null);
        }
        return;
      }

      // Only the last body run's result is kept: the previous one is popped before the next run.
      if(stack.size() > stackSizeAtStart)
      {
        stack.pop();
      }

      block.getLastValue().accept(this);

      i += 1;
    }
    while(i <= 10000);

    throw new EvaluationException("too many iterations in while loop");
  }

  @Override
  public void visit(@NotNull ForNode forNode)
  {
    String identifier = forNode.getFirstIdentifier().getName();
    forNode.getFirstExpression().accept(this);
    Object value = stack.pop();
    if(!(value instanceof Collection))
    {
      throw new EvaluationException("Expression must return a collection but returned " + value);
    }
    int i = 0;
    // The collection was already popped, so it is not counted in the loop's result. Each entry is
    // stored in the named variable before the body runs, and the variable keeps the last entry
    // after the loop.
    int stackSizeAtStart = stack.size();
    for(Object entry : (Collection) value)
    {
      // Only the last body run's result is kept, as in a while loop.
      if(stack.size() > stackSizeAtStart)
      {
        stack.pop();
      }

      scriptContext.getVariables().set(identifier, entry);

      forNode.getLastExpression().accept(this);

      // Collections of up to 10000 entries pass; the exception is thrown right after the 10001st
      // body run.
      i += 1;
      if(i > 10000)
      {
        throw new EvaluationException("too many iterations in for loop");
      }
    }

    // A loop whose body never ran yields null.
    if(stack.size() == stackSizeAtStart)
    {
      stack.push(null);
    }
  }

  @Override
  public void visit(Conditional conditional)
  {
    int stackSizeAtStart = stack.size();

    conditional.getFirstValue().accept(this);

    // Only Boolean.TRUE selects the second value; otherwise the separator token, when present, is
    // visited instead, and if nothing was pushed null is pushed so the conditional still yields a
    // value.
    if(Boolean.TRUE.equals(stack.pop()))
    {
      conditional.getSecondValue().accept(this);
    }
    else
    {
      Token separatorToken = conditional.getSeparatorToken();
      if(separatorToken != null)
      {
        separatorToken.accept(this);
      }
    }

    if(stackSizeAtStart == stack.size())
    {
      stack.push(null);
    }
  }

  @Override
  public void visit(ArgumentList argumentList)
  {
    // Builds a list of longs from a from, a to and an optional step; each must be numeric, checked
    // as soon as it is evaluated.
    argumentList.getFirstArgument().accept(this);
    Object fromNumber = stack.pop();

    if(!Values.isNumeric(fromNumber))
    {
      throw new EvaluationException("from must be a number but is " + fromNumber);
    }

    argumentList.getSecondArgument().accept(this);
    Object toNumber = stack.pop();

    if(!Values.isNumeric(toNumber))
    {
      throw new EvaluationException("to must be a number but is " + toNumber);
    }

    Value commaArgument = argumentList.getCommaArgument();
    Object stepNumber = null;
    if(commaArgument != null)
    {
      commaArgument.accept(this);
      stepNumber = stack.pop();
      if(!Values.isNumeric(stepNumber))
      {
        throw new EvaluationException("step size must be a number but is " + stepNumber);
      }
    }

    // Bounds and step are truncated by Number.longValue, so a Double 2.9 becomes 2.
    long from = Values.toNumber(fromNumber).longValue();
    long to = Values.toNumber(toNumber).longValue();

    long stepSize;
    if(stepNumber != null)
    {
      stepSize = Values.toNumber(stepNumber).longValue();

      if(stepSize == 0)
      {
        throw new EvaluationException("step size must not be zero");
      }

      // The step's sign must match the direction; when from equals to, a negative step is rejected
      // and a positive one gives a single-element list.
      if(stepSize < 0 && from <= to)
      {
        throw new EvaluationException("illegal step size " + stepSize);
      }

      if(stepSize > 0 && from > to)
      {
        throw new EvaluationException("illegal step size " + stepSize);
      }
    }
    else
    {
      if(from <= to)
      {
        stepSize = 1;
      }
      else
      {
        stepSize = -1;
      }
    }

    // Both bounds are inclusive: from 0, to 10, step 3 gives 0, 3, 6, 9; from 5 to 1 without a
    // step gives 5, 4, 3, 2, 1.
    ArrayList list = new ArrayList();

    if(from <= to)
    {
      while(from <= to)
      {
        list.add(from);
        from += stepSize;
      }
    }
    else
    {
      while(from >= to)
      {
        list.add(from);
        from += stepSize;
      }
    }

    stack.push(list);

  }

  @Override
  public void visit(Literal literal)
  {
    // Pushes true for every Literal node, whatever its text.
    stack.push(Boolean.TRUE);
  }

  @Override
  public void visit(FalseLiteralNode falseLiteral)
  {
    stack.push(Boolean.FALSE);
  }

  @Override
  public void visit(Grouping grouping)
  {
    // Pushes null and does not visit the group's children.
    stack.push(null);
  }

  @Override
  public void visit(@NotNull UnknownNode unknownNode)
  {
    // Visits the children only; pushes nothing itself.
    unknownNode.acceptChildren(this);
  }
}
