/*
 * Operand node with no accessors of its own; accept calls visit(Negation), and its parts are
 * reached through acceptChildren.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Negation extends Node implements Operand {

  public Negation(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
