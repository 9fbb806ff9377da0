package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

/**
 * Leaf node that BinaryExpression skips when it looks for operands; Visitor lacks an Operator
 * overload, so accept resolves to visit(Element).
 */
public class Operator extends Node {

  public Operator(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return node.toString();
  }
}
