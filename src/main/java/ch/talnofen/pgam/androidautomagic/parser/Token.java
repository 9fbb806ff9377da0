/*
 * Value type for one lexed token: its kind and category, text, optional value and position in the
 * source. Equality and hashing compare every field except source, and ExpressionParser relies on
 * that equality to tell whether the current token changed.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Token {

  public TokenTest category;
  public TokenTest kind;
  public int column;
  public String text;
  public Object value;
  public int start;
  public int end;
  public int length;
  public int index;
  public String source;

  public Token(TokenTest category, TokenTest kind, int column, int start, int length, String text, Object value, int index, String source) {
    this.category = category;
    this.kind = kind;
    this.column = column;
    this.start = start;
    this.text = text;
    this.value = value;
    this.source = source;
    // end is one past the last character: start 4 with length 3 covers 4, 5 and 6, so end is 7.
    this.end = start + length;
    this.length = length;
    this.index = index;
  }

  @NotNull
  @Override
  public String toString() {
    // For a token at 4 with length 3 this prints category, kind, text, the value when non-null,
    // then (4-7 length:3).
    return category + " " + kind + ' ' + text + (value != null ? " " + value : "") + " (" + start + '-' + end + " length:" + length + ')';
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) {
      return true;
    }
    // getClass is used rather than instanceof, so a subclass instance never equals a Token.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    Token token = (Token) o;

    //noinspection SimplifiableIfStatement
    if (start != token.start) {
      return false;
    }
    if (end != token.end) {
      return false;
    }
    if (length != token.length) {
      return false;
    }
    if (index != token.index) {
      return false;
    }
    if (column != token.column) {
      return false;
    }
    if (category != null ? !category.equals(token.category) : token.category != null) {
      return false;
    }
    if (text != null ? !text.equals(token.text) : token.text != null) {
      return false;
    }
    if (kind != null ? !kind.equals(token.kind) : token.kind != null) {
      return false;
    }
    return !(value != null ? !value.equals(token.value) : token.value != null);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal tokens hash alike; as the fields are public and
    // mutable, changing one after a token is stored in a hash set loses it there.
    int result = kind != null ? kind.hashCode() : 0;
    result = 31 * result + (category != null ? category.hashCode() : 0);
    result = 31 * result + column;
    result = 31 * result + start;
    result = 31 * result + (text != null ? text.hashCode() : 0);
    result = 31 * result + (value != null ? value.hashCode() : 0);
    result = 31 * result + end;
    result = 31 * result + length;
    result = 31 * result + index;
    return result;
  }

}
