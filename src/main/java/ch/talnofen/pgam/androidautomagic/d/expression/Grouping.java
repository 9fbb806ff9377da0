/*
 * Operand node with no accessors of its own; accept calls visit(Grouping), and its parts are
 * reached only through acceptChildren.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Grouping extends Node implements Operand {

  public Grouping(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
