/*
 * Lexer-backed TokenStream that keeps each token it reads in a list, with index marking the
 * current one.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import java.io.IOException;
import java.util.ArrayList;

public class BufferedTokenStream implements TokenStream {

  private ArrayList buffer;
  private Lexer lexer;
  private int index;

  public BufferedTokenStream(Lexer lexer) {
    this.buffer = new ArrayList(10);
    this.lexer = lexer;
    this.index = -1;

    // Reads the first token at once, so index is 0 and getCurrent is usable right after
    // construction.
    advance();
  }

  public void advance() {
    try {
      Token token = this.lexer.nextToken();
      buffer.add(token);
      index++;
    } catch (IOException e) {
      // On a read failure the index is not moved and the failure is passed on to the caller.
      e.printStackTrace();
      throw new IllegalStateException("Could not read next token", e);
    }
  }

  public void retreat() {
    // Index 0 is the first token, so there is nothing before it to step back to.
    if (index <= 0) {
      throw new IllegalStateException("Position must not be <=0 but was " + index);
    }

    index--;
  }

  public int getPosition() {
    return index;
  }

  public Token getCurrent() {
    return (Token) buffer.get(index);
  }

}
