/*
 * Wraps a call parse node: the name is the text of the first child, and the arguments are built
 * from the children between index 2 and the last.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FunctionCall extends Node implements Operand {

  public FunctionCall(ParseNode node) {
    super(node);
  }

  public String getName() {
    ArrayList nodeChildren = node.getChildren();
    // ArrayList.get(0) throws IndexOutOfBoundsException when the node has no children.
    ParseNode identifierNode = (ParseNode) (nodeChildren.get(0));
    return identifierNode.getText();
  }

  public ArrayList getArguments() {
    ArrayList result = new ArrayList();
    ArrayList nodeChildren = node.getChildren();
    // The last child is excluded and Operator and Keyword elements are dropped; with six children
    // c0 to c5 only c2, c3 and c4 are checked.
    for (int i = 2; i < nodeChildren.size() - 1; i++) {
      ParseNode childNode = (ParseNode) (nodeChildren.get(i));
      Element element = (Element) (childNode.build());
      if (!(element instanceof Operator) && !(element instanceof Keyword)) {
        result.add(element);
      }
    }
    return result;
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
