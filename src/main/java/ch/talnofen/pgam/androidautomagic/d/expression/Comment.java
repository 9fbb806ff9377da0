/*
 * Leaf node for a comment; Visitor has no Comment overload, so accept resolves to visit(Element).
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Comment extends Node {

  public Comment(ParseNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
