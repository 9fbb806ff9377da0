/*
 * Operand node found by ArgumentList, Block and Conditional; Visitor has no Value overload, so
 * accept resolves to visit(Element).
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Value extends Node implements Operand {

  public Value(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
