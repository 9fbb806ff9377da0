/*
 * The constructor reads the whole Reader into text, and nextToken then scans from position
 * onwards. The first character picks the branch: whitespace, comment, quote, digit, identifier
 * start, or a symbol looked up in symbol. Every branch advances position past the token before
 * calling token, which numbers the token by index and updates lineStart so columns can be
 * measured. The keyword table is built once, from TokenType2 in its declared order.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Splits a script into tokens. Whitespace and comments are returned as tokens too, string literals
 * keep their quotes, and after the end every call returns the same EOF token. A bad token carries
 * its error message in its source.
 */
public class Lexer {

  /**
   * Lookup is case-sensitive: "AND" and "and" both give AND, but "And" and "True" are plain
   * identifiers.
   */
  private static final HashMap KEYWORDS = new HashMap();

  static {
    // Every kind declared from TRUE on is a keyword written in lower case.
    for (TokenType2 kind : TokenType2.values()) {
      // Depends on the order of declaration, so any kind declared after TRUE also becomes a
      // keyword.
      if (kind.ordinal() >= TokenType2.TRUE.ordinal()) {
        KEYWORDS.put(kind.name().toLowerCase(Locale.US), kind);
      }
    }
    // Word operators are accepted in upper and lower case.
    for (TokenType2 kind : new TokenType2[]{TokenType2.AND, TokenType2.OR, TokenType2.XOR, TokenType2.NOT, TokenType2.MOD}) {
      KEYWORDS.put(kind.name(), kind);
      KEYWORDS.put(kind.name().toLowerCase(Locale.US), kind);
    }
  }

  @NotNull
  private final String text;
  /**
   * position is the next unread character, lineStart the offset where the current line begins,
   * index the number of tokens made, and eof the cached end token.
   */
  private int position;
  private int lineStart;
  private int index;
  private Token eof;

  public Lexer(@NotNull Reader in) throws IOException {
    StringBuilder builder = new StringBuilder(64);
    char[] buffer = new char[256];
    int read;
    while ((read = in.read(buffer)) != -1) {
      builder.append(buffer, 0, read);
    }
    text = builder.toString();
  }

  @NotNull
  public Token nextToken() throws IOException {
    if (position >= text.length()) {
      if (eof == null) {
        // The end token has length 0 and empty text, and it takes up only one index no matter how
        // often it is returned.
        eof = new Token(TokenType.UNSPECIFIED, TokenType2.EOF, position - lineStart, position, 0, "", null, index++, null);
      }
      return eof;
    }

    int start = position;
    char c = text.charAt(position);
    // 0 means there is no next character.
    char next = position + 1 < text.length() ? text.charAt(position + 1) : 0;

    if (Character.isWhitespace(c)) {
      while (position < text.length() && Character.isWhitespace(text.charAt(position))) {
        position++;
      }
      return token(start, TokenType.WHITESPACE, TokenType2.WHITESPACE, null, null);
    } else if (c == '/' && next == '/') {
      // The line comment stops before the '\n', so the newline starts the whitespace token that
      // follows.
      while (position < text.length() && text.charAt(position) != '\n') {
        position++;
      }
      return token(start, TokenType.COMMENT, TokenType2.COMMENT, null, null);
    } else if (c == '/' && next == '*') {
      int end = text.indexOf("*/", position + 2);
      // An unclosed block comment takes the rest of the text and carries an error.
      position = end == -1 ? text.length() : end + 2;
      return token(start, TokenType.COMMENT, TokenType2.COMMENT, null, end == -1 ? "unterminated comment" : null);
    } else if (c == '"' || c == '\'') {
      // A string literal or a 'quoted name'; both keep their quotes in the text.
      int end = text.indexOf(c, position + 1);
      // There are no escapes: the literal ends at the next instance of the same quote, so "it's"
      // is one string, while 'it"s' is one name.
      position = end == -1 ? text.length() : end + 1;
      String error = end == -1 ? (c == '"' ? "unterminated string" : "unterminated name") : null;
      if (c == '"') {
        // The value is the text between the quotes, or null when the string is unclosed.
        return token(start, TokenType.STRING, TokenType2.STRING_LITERAL, end == -1 ? null : text.substring(start + 1, end), error);
      }
      // A quoted name stays an identifier with its quotes; IdentifierNode.getName removes them.
      return token(start, TokenType.IDENTIFIER, TokenType2.IDENTIFIER, null, error);
    } else if (Character.isDigit(c)) {
      return number(start);
    } else if (Character.isJavaIdentifierStart(c)) {
      while (position < text.length() && Character.isJavaIdentifierPart(text.charAt(position))) {
        position++;
      }
      TokenType2 keyword = (TokenType2) KEYWORDS.get(text.substring(start, position));
      if (keyword == null) {
        return token(start, TokenType.IDENTIFIER, TokenType2.IDENTIFIER, null, null);
      }
      // For example, "true" gets TRUTH_VALUE if that category accepts TRUE, while "xor" gets
      // RESERVED_KEYWORD.
      return token(start, TokenType.TRUTH_VALUE.accepts(keyword) ? TokenType.TRUTH_VALUE : TokenType.RESERVED_KEYWORD, keyword, null, null);
    }

    TokenType2 kind = symbol(c, next);
    if (kind == null) {
      position++;
      // One character is consumed so lexing goes on after it.
      return token(start, TokenType.ILLEGALCHARACTER, TokenType.ILLEGALCHARACTER, null, "illegal character '" + c + '\'');
    }
    // Only "==", "!=", "<=", ">=", "&&" and "||" are two characters long.
    boolean twoChars = kind == TokenType2.EQ || kind == TokenType2.NOT_EQ || kind == TokenType2.LT_EQ || kind == TokenType2.GT_EQ
                       || kind == TokenType2.AND || kind == TokenType2.OR;
    position += twoChars ? 2 : 1;
    // ASSIGN counts as an operator even when OPERATOR does not accept it; every other symbol is a
    // separator.
    return token(start, TokenType.OPERATOR.accepts(kind) || kind == TokenType2.ASSIGN ? TokenType.OPERATOR : TokenType.SEPARATOR, kind, null, null);
  }

  /**
   * Digits, optionally followed by '.' and more digits.
   */
  @NotNull
  private Token number(int start) {
    while (position < text.length() && Character.isDigit(text.charAt(position))) {
      position++;
    }
    // A dot needs a digit after it, so "1.5" is one floating literal while "1.x" gives INTEGER 1
    // and then DOT.
    boolean floating = position + 1 < text.length() && text.charAt(position) == '.' && Character.isDigit(text.charAt(position + 1));
    if (floating) {
      position++;
      while (position < text.length() && Character.isDigit(text.charAt(position))) {
        position++;
      }
    }
    String number = text.substring(start, position);
    try {
      // A string of digits parsed as a double never throws, so only an integer beyond Long range,
      // such as 9223372036854775808, reaches the catch.
      Object value = floating ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
      return token(start, TokenType.NUMERIC_LITERAL, floating ? TokenType2.FLOATING_POINT_LITERAL : TokenType2.INTEGER_LITERAL, value, null);
    } catch (NumberFormatException e) {
      // The bad token still covers every digit that was read.
      return token(start, TokenType.NUMERIC_LITERAL, TokenType2.INTEGER_LITERAL, null, "number too large");
    }
  }

  /**
   * The operator or punctuation starting with c, the longest match first; null for an illegal
   * character.
   */
  private static TokenType2 symbol(char c, char next) {
    // next matters only after '=', '!', '<', '>', '&' and '|'.
    switch (c) {
      case '(': return TokenType2.LPAREN;
      case ')': return TokenType2.RPAREN;
      case '{': return TokenType2.LBRACE;
      case '}': return TokenType2.RBRACE;
      case '[': return TokenType2.LBRACKET;
      case ']': return TokenType2.RBRACKET;
      case '.': return TokenType2.DOT;
      case ',': return TokenType2.COMMA;
      case ';': return TokenType2.SEMICOLON;
      case '~': return TokenType2.COMP;
      case '?': return TokenType2.QUESTION;
      case ':': return TokenType2.COLON;
      case '+': return TokenType2.PLUS;
      case '-': return TokenType2.MINUS;
      case '*': return TokenType2.MULT;
      case '/': return TokenType2.DIV;
      case '%': return TokenType2.MOD;
      case '^': return TokenType2.XOR;
      case '=': return next == '=' ? TokenType2.EQ : TokenType2.ASSIGN;
      case '!': return next == '=' ? TokenType2.NOT_EQ : TokenType2.NOT;
      case '<': return next == '=' ? TokenType2.LT_EQ : TokenType2.LT;
      case '>': return next == '=' ? TokenType2.GT_EQ : TokenType2.GT;
      case '&': return next == '&' ? TokenType2.AND : TokenType2.AND_BIN;
      case '|': return next == '|' ? TokenType2.OR : TokenType2.OR_BIN;
      default: return null;
    }
  }

  /**
   * The token from start up to the current position; the column counts from the start of its
   * line.
   */
  @NotNull
  private Token token(int start, @NotNull TokenTest category, @NotNull TokenTest kind, Object value, @NonNls String error) {
    // The column is taken before lineStart moves, so a token that spans lines keeps the column of
    // its first character.
    Token token = new Token(category, kind, start - lineStart, start, position - start, text.substring(start, position), value, index++, error);
    int newline = text.lastIndexOf('\n', position - 1);
    // Trace: whitespace "  \n  " at 10..14 has its last '\n' at 12, so lineStart becomes 13 and
    // the next token, at 15, gets column 2.
    if (newline >= start) {
      lineStart = newline + 1;
    }
    return token;
  }
}
