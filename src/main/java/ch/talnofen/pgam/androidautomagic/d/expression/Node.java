/*
 * Base of every tree element. It holds the wrapped parse node and builds element objects from
 * child parse nodes on demand instead of storing them. Subclasses read their structure through
 * acceptChildren, findChild or their own scans of getChildren.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Node implements Element {

  @NotNull
  protected ParseNode node;

  public Node(@NotNull ParseNode node) {
    this.node = node;
  }

  @NotNull
  public ParseNode getNode() {
    return node;
  }

  @Override
  public void acceptChildren(@NotNull Visitor visitor) {
    // Visits only the direct children; a deeper walk depends on the visitor calling acceptChildren
    // again.
    for (ParseNode childNode : (ArrayList<ParseNode>) node.getChildren()) {
      Element element = (Element) (childNode.build());
      element.accept(visitor);
    }
  }

  // Returns the index-th child of the given class; with an offset token, only
  // children after a node starting with that token are counted.
  @SuppressWarnings({"unchecked", "SameParameterValue"})
  @Nullable
  public Element findChild(int index, Class elementClass, ArrayList nodeChildren, @Nullable TokenType2 offsetToken) {
    // With no offset token, counting begins at once; otherwise it begins after the first
    // qualifying child.
    boolean active = offsetToken == null;
    int count = 0;
    for (ParseNode childNode : (ArrayList<ParseNode>) nodeChildren) {
      Element element = (Element) (childNode.build());
      // The index is 1-based, so index 1 returns the first match, and an index of 0 or below never
      // matches and gives null.
      if (elementClass.isAssignableFrom(element.getClass())) {
        if (active) {
          count++;
          if (index == count) {
            return element;
          }
        }
      } else if (childNode.isComplete()) {
        if (((ch.talnofen.pgam.androidautomagic.parser.Token) childNode.getTokens().get(0)).kind == offsetToken) {
          active = true;
        }
      }
    }
    return null;
  }
}
