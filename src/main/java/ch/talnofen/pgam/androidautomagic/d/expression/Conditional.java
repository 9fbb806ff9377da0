/*
 * Wraps a conditional parse node and exposes its first two Value children and its first Token
 * child. All three lookups begin at index 2, so the first two children are always skipped, and
 * each returns null when nothing matches.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class Conditional extends Node implements Operand {

  public Conditional(ParseNode node) {
    super(node);
  }

  public Value getFirstValue() {
    ArrayList nodeChildren = node.getChildren();
    for (int i = 2; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (element instanceof Value) {
        return (Value) element;
      }
    }
    return null;
  }

  public Value getSecondValue() {
    // first records that one Value was already passed, so for Value children x then y after index
    // 1 this returns y; with fewer than two it returns null.
    boolean first = false;
    ArrayList nodeChildren = node.getChildren();
    for (int i = 2; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (element instanceof Value) {
        if (first) {
          return (Value) element;
        } else {
          first = true;
        }
      }
    }
    return null;
  }

  public Token getSeparatorToken() {
    ArrayList nodeChildren = node.getChildren();
    // Returns the first child from index 2 that builds to a Token, whatever its text.
    for (int i = 2; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (element instanceof Token) {
        return (Token) element;
      }
    }
    return null;
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
