/*
 * Operand node with no accessors of its own; accept calls visit(Identifier), and its text stays in
 * the wrapped parse node.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Identifier extends Node implements Operand {

  public Identifier(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
