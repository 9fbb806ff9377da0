/*
 * Double-dispatch callbacks: each Node subclass's accept passes this, and Java picks the overload
 * from the static type at that call. Classes without an overload of their own, namely Comment,
 * Operator, Token, Subscript and Value, fall back to visit(Element), so adding an overload for one
 * of them changes which method its accept calls once recompiled.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

public interface Visitor {

  void visit(IdentifierNode identifierNode);

  void visit(Conditional conditional);

  void visit(Negation negation);

  void visit(ArgumentList argumentList);

  void visit(FunctionCall functionCall);

  void visit(Grouping grouping);

  void visit(Whitespace whitespace);

  void visit(Identifier identifier);

  void visit(Keyword keyword);

  void visit(Literal literal);

  void visit(Block block);

  void visit(AdditiveExpression additiveExpression);

  void visit(MultiplicativeExpression multiplicativeExpression);

  void visit(ComparisonExpression comparisonExpression);

  void visit(Priority2Expression priority2Expression);

  void visit(UnaryExpression unaryExpression);

  void visit(AssignmentExpression assignmentExpression);

  void visit(ShiftExpression shiftExpression);

  void visit(BitwiseExpression bitwiseExpression);

  void visit(LogicalExpression logicalExpression);

  void visit(Priority1Expression priority1Expression);

  void visit(Separator separator);

  void visit(Terminator terminator);

  void visit(Punctuation punctuation);

  /**
   * Catch-all for elements whose class has no more specific overload in this interface.
   */
  void visit(Element element);

  void visit(ExpressionListNode expressionListNode);

  void visit(FalseLiteralNode falseLiteralNode);

  void visit(FloatingPointLiteralNode floatingPointLiteralNode);

  void visit(ForNode forNode);

  void visit(UnknownNode unknownNode);
}
