/*
 * Operand node with no accessors of its own; accept calls visit(Literal), and its text stays in
 * the parse node.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Literal extends Node implements Operand {

  public Literal(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
