/*
 * Cursor over tokens: move forward or back, read position and current token.
 */
package ch.talnofen.pgam.androidautomagic.parser;

public interface TokenStream {

  void advance();
  void retreat();
  int getPosition();
  Token getCurrent();

}
