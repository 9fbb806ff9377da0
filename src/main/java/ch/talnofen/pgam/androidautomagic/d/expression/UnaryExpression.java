/*
 * Operand node whose operator is the parse-node type of its first child, read without building
 * that child.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenTest;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class UnaryExpression extends Node implements Operand {

  public UnaryExpression(ParseNode node) {
    super(node);
  }

  public TokenTest getOperator() {
    ArrayList nodeChildren = node.getChildren();
    // An empty child list makes get(0) throw IndexOutOfBoundsException.
    ParseNode unaryNode = (ParseNode) (nodeChildren.get(0));
    // The type comes straight from the parse node, with no check that it is a unary operator.
    return unaryNode.getType();
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
