/*
 * Wraps a block parse node and reads its Value children, building each child while it scans.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class Block extends Node implements Operand {

  public Block(ParseNode node) {
    super(node);
  }

  public Value getFirstValue() {
    ArrayList nodeChildren = node.getChildren();
    // The scan starts at index 2, so the first two children are never returned here; null means no
    // Value follows them.
    for (int i = 2; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (element instanceof Value) {
        return (Value) element;
      }
    }
    return null;
  }

  public Value getLastValue() {
    ArrayList nodeChildren = node.getChildren();
    // Unlike getFirstValue, this scans every child from the end, including indices 0 and 1, and
    // returns null when no child builds to a Value.
    for (int i = nodeChildren.size() - 1; i >= 0; i--) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (element instanceof Value) {
        return (Value) element;
      }
    }
    return null;
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
