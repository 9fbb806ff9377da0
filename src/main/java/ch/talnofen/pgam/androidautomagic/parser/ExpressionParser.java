/*
 * Parses a token stream as one expression into a fresh ParseBuilder, skipping whitespace and
 * comments. Afterwards it records an error on the root unless exactly one expression was found.
 * The loop ends at EOF or once requestStop has been called, and getResult builds the tree from the
 * last parse.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import ch.talnofen.pgam.androidautomagic.script.rules.ExpressionRules;
import ch.talnofen.pgam.androidautomagic.d.expression.NodeFactory;

public class ExpressionParser extends AbstractParser {

  private ParseBuilder context;
  /**
   * Volatile so a stop set from another thread is seen by the running loop.
   */
  private volatile boolean stopRequested;
  private volatile boolean running;

  public void parse(TokenStream tokens) {

    context = new ParseBuilder(new NodeFactory(), tokens);

    stopRequested = false;
    running = true;

    int expressionsCount = 0;

    while (!isFinished() && context.currentToken().kind != TokenType2.EOF) {
      if (TokenType.WHITESPACE.accepts(context.currentToken().kind) || TokenType.COMMENT.accepts(context.currentToken().kind)) {
        context.consumeToken();
      } else {
        Token currentToken = context.currentToken();
        ExpressionRules.expectExpression(context, context.getRoot());
        expressionsCount++;
        // If the rule consumed nothing, one token is dropped so the loop always moves forward.
        if (currentToken.equals(context.currentToken())) {
          context.consumeToken();
        }
      }
    }

    // A stopped parse still reaches these checks with whatever count it had.
    if (expressionsCount == 0) {
      context.getRoot().error("expression expected");
    } else if (expressionsCount > 1) {
      context.getRoot().error("possibly more than one expression found");
    }
  }

  public ParseNode getResult() {
    return context.buildTree();
  }

  public void requestStop() {
    stopRequested = true;
  }

  public boolean isFinished() {
    return stopRequested && running;
  }
}
