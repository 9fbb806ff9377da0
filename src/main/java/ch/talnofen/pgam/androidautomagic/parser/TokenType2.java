/*
 * Enumerates token kinds, each usable as a TokenTest that accepts only itself, since accepts
 * compares by identity. A constant's optional text is what toString returns, otherwise its name,
 * so messages built from operators read as source text: the interpreter's "Illegal operation " +
 * operator gives "Illegal operation AND, &&" for AND.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import org.jetbrains.annotations.NonNls;

public enum TokenType2
  implements TokenTest
{

  /**
   * Constants built without text print their constant name, e.g. WHITESPACE prints WHITESPACE.
   */
  WHITESPACE(),
  COMMENT(),
  LPAREN("("),
  RPAREN(")"),
  LBRACE("{"),
  RBRACE("}"),
  LBRACKET("["),
  RBRACKET("]"),
  DOT("."),
  COMMA(","),
  ASSIGN("="),

  EQ("=="),
  NOT_EQ("!="),
  GT(">"),
  LT("<"),
  LT_EQ("<="),
  GT_EQ(">="),
  COMP("~"),
  QUESTION("?"),
  COLON(":"),

  PLUS("+"),
  MINUS("-"),
  MULT("*"),
  DIV("/"),
  /**
   * Texts with two spellings are printed whole; nothing here splits them apart.
   */
  XOR("XOR, ^"),

  SEMICOLON(";"),

  STRING_LITERAL(),
  IDENTIFIER(),
  INTEGER_LITERAL(),
  FLOATING_POINT_LITERAL(),
  EOF(),
  AND("AND, &&"),
  CHARACTER(),
  NOT("NOT, !"),
  OR("OR, ||"),
  OR_BIN("|"),
  AND_BIN("&"),

  MOD("MOD, %"),

  TRUE(),
  FALSE(),
  BREAK(),
  YIELD(),
  DOUBLE(),
  EXTENDS(),
  REPEAT(),
  ENSURE(),
  CONST(),
  NATIVE(),
  UNDEF(),
  IMPLEMENTS(),
  TRANSIENT(),
  ASSERT(),
  INSTANCEOF(),
  STRICTFP(),
  UNLESS(),
  ELSIF(),
  DEF(),
  IN(),
  THROW(),
  VOID(),
  CATCH(),
  ELSE(),
  ENUM(),
  THEN(),
  CLASS(),
  UNTIL(),
  FOR(),
  NEXT(),
  INT(),
  DO(),
  ALIAS(),
  FINALLY(),
  IF(),
  END(),
  PACKAGE(),
  RETURN(),
  TRY(),
  CHAR(),
  BOOLEAN(),
  SHORT(),
  BYTE(),
  STATIC(),
  LONG(),
  PRIVATE(),
  THIS(),
  WHILE(),
  CONTINUE(),
  THROWS(),
  SELF(),
  SYNCHRONIZED(),
  SUPER(),
  PUBLIC(),
  REDO(),
  INTERFACE(),
  FINAL(),
  SWITCH(),
  FLOAT(),
  DEFAULT(),
  RESCUE(),
  CASE(),
  ABSTRACT(),
  IMPORT(),
  NEW(),
  VOLATILE(),
  WHEN(),
  GOTO(),
  PROTECTED(),
  BEGIN(),
  RETRY(),
  NULL(),
  TO();

  private String text;

  TokenType2()
  {
    text = null;
  }

  TokenType2(@NonNls String text)
  {
    this.text = text;
  }

  @Override
  public boolean accepts(TokenTest type)
  {
    return this == type;
  }

  @Override
  public String toString()
  {
    return text != null ? text : name();
  }

}
