/*
 * Operand node with no accessors; Visitor has no Subscript overload, so accept resolves to
 * visit(Element).
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Subscript extends Node implements Operand {

  public Subscript(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
