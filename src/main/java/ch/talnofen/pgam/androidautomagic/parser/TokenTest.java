/*
 * Predicate deciding whether a given token kind or node type belongs to it.
 */
package ch.talnofen.pgam.androidautomagic.parser;

public interface TokenTest {

  boolean accepts(TokenTest imType);

}
