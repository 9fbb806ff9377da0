/*
 * Wraps an argument-list parse node and picks out its Value children by position through
 * Node.findChild. Each lookup builds the children again while it scans.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ArgumentList extends Node implements Operand {

  public ArgumentList(ParseNode node) {
    super(node);
  }

  @Nullable
  public Value getFirstArgument() {
    return (Value) (findChild(1, Value.class, node.getChildren(), null));
  }

  @Nullable
  public Value getSecondArgument() {
    // The index is 1-based, so 2 is the second Value child; null comes back when fewer than two
    // exist.
    return (Value) (findChild(2, Value.class, node.getChildren(), null));
  }

  @Nullable
  public Value getCommaArgument() {
    // Counting starts only after a complete child whose first token is a COMMA, so for children
    // Value a, comma, Value b this returns b, not a.
    return (Value) (findChild(1, Value.class, node.getChildren(), TokenType2.COMMA));
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
