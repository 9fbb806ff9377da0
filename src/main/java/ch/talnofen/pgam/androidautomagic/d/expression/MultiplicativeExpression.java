/*
 * Binary expression node with no logic of its own; it inherits operand and operator lookup from
 * BinaryExpression, and accept calls visit(MultiplicativeExpression) on the visitor.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class MultiplicativeExpression extends BinaryExpression {

  public MultiplicativeExpression(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
