/*
 * Two-operand expression node that, unlike BinaryExpression, counts as operands only the children
 * that build to an Operand, and reads its operator with the PRIO2_OPERATOR test. No state is kept,
 * so every accessor rescans and rebuilds the children.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenTest;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;
import ch.talnofen.pgam.androidautomagic.util.AppException;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class Priority2Expression extends Node implements Operand {

  public Priority2Expression(ParseNode node) {
    super(node);
  }

  public Element getLeftOperand() {
    ArrayList nodeChildren = node.getChildren();
    for (int i = 0; i < nodeChildren.size(); i++) {
      // build runs twice for a matching child, once for the test and once for the returned value.
      if (((ParseNode) nodeChildren.get(i)).build() instanceof Operand) {
        return (Element) (((ParseNode) nodeChildren.get(i)).build());
      }
    }
    throw new AppException("no left operand found");
  }

  public Element getRightOperand() {
    int operatorCount = 0;
    ArrayList nodeChildren = node.getChildren();
    for (int i = 0; i < nodeChildren.size(); i++) {
      if (((ParseNode) nodeChildren.get(i)).build() instanceof Operand) {
        operatorCount++;
        // For Operand children a then b this returns b; operatorCount counts operands, and fewer
        // than two of them leads to AppException.
        if (operatorCount == 2) {
          return (Element) (((ParseNode) nodeChildren.get(i)).build());
        }
      }
    }
    throw new AppException("no right operand found");
  }

  public TokenTest getOperator() {
    ArrayList nodeChildren = node.getChildren();
    for (int i = 0; i < nodeChildren.size(); i++) {
      ParseNode childNode = (ParseNode) (nodeChildren.get(i));
      // Only the parse-node type is tested here, so the operator child is never built.
      if (TokenType.PRIO2_OPERATOR.accepts(childNode.getType())) {
        return childNode.getType();
      }
    }
    // ERROR rather than null signals that no child passed PRIO2_OPERATOR.
    return TokenType.ERROR;
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
