/*
 * Leaf node that FunctionCall drops from argument lists; accept calls visit(Keyword), and toString
 * delegates to the wrapped parse node.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class Keyword extends Node {

  public Keyword(ParseNode node) {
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
