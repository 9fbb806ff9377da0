/*
 * Leaf node returned by Conditional.getSeparatorToken; Visitor has no Token overload, so accept
 * resolves to visit(Element).
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Token extends Node {

  public Token(ParseNode node) {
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
