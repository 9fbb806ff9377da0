/*
 * Shared base for two-operand expression nodes. Operands are found by building each child parse
 * node and skipping those that become Operator elements, while the operator is read from the
 * parse-node type without building anything. No state is kept, so every lookup rescans the
 * children.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenTest;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;
import ch.talnofen.pgam.androidautomagic.util.AppException;

import java.util.ArrayList;

public abstract class BinaryExpression extends Node implements Operand {

  public BinaryExpression(ParseNode node) {
    super(node);
  }

  /**
   * Returns the first child that does not build to an Operator; AppException is thrown when every
   * child is an operator or there are no children.
   */
  public Element getLeftOperand() {
    ArrayList nodeChildren = node.getChildren();
    for (int i = 0; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (!(element instanceof Operator)) {
        return element;
      }
    }
    throw new AppException("no left operand found");
  }

  public Element getRightOperand() {
    int operatorCount = 0;
    ArrayList nodeChildren = node.getChildren();
    // the right operand is the third child that is not an operator
    for (int i = 0; i < nodeChildren.size(); i++) {
      Element element = (Element) (((ParseNode) nodeChildren.get(i)).build());
      if (!(element instanceof Operator)) {
        operatorCount++;
        // With non-operator children a, b and c in that order this returns c; with only a and b
        // the loop ends and AppException is thrown.
        if (operatorCount == 3) {
          return element;
        }
      }
    }
    throw new AppException("no right operand found");
  }

  /**
   * Returns the type of the first child that BINARY_OPERATOR accepts, or TokenType.ERROR when none
   * matches, so callers check for ERROR rather than null.
   */
  public TokenTest getOperator() {
    ArrayList nodeChildren = node.getChildren();
    for (int i = 0; i < nodeChildren.size(); i++) {
      ParseNode childNode = (ParseNode) (nodeChildren.get(i));
      if (TokenType.BINARY_OPERATOR.accepts(childNode.getType())) {
        return childNode.getType();
      }
    }
    return TokenType.ERROR;
  }
}
