/*
 * Enum of token classes and parse-node types used as TokenTests. Each constant holds a set of
 * TokenType2 kinds and accepts itself or any kind in that set. A class like OPERATOR therefore
 * matches many lexer kinds, while node types such as ROOT or BLOCK, whose sets are empty, match
 * only themselves. Constants built from other TokenType constants copy those members when the enum
 * is initialised.
 */
package ch.talnofen.pgam.androidautomagic.parser;

import java.util.EnumSet;

import org.jetbrains.annotations.NotNull;

public enum TokenType implements TokenTest {
  ROOT,
  ERROR,
  TERM,
  PARENTHESIS_EXPRESSION,
  FACTOR,
  BINARY_EXPRESSION,
  WHITESPACE(TokenType2.WHITESPACE),
  IGNORE(TokenType2.WHITESPACE, TokenType2.COMMENT),
  /**
   * Repeated kinds in this list add nothing, since an EnumSet holds each constant once.
   */
  RESERVED_KEYWORD(TokenType2.AND,
                   TokenType2.OR,
                   TokenType2.NOT,
                   TokenType2.XOR,
                   TokenType2.AND,
                   TokenType2.OR,
                   TokenType2.NOT,
                   TokenType2.XOR,
                   TokenType2.ABSTRACT,
                   TokenType2.ALIAS,
                   TokenType2.ASSERT,
                   TokenType2.BOOLEAN,
                   TokenType2.BREAK,
                   TokenType2.BYTE,
                   TokenType2.CASE,
                   TokenType2.CATCH,
                   TokenType2.CHAR,
                   TokenType2.CLASS,
                   TokenType2.CONST,
                   TokenType2.CONTINUE,
                   TokenType2.DEF,
                   TokenType2.DEFAULT,
                   TokenType2.DO,
                   TokenType2.DOUBLE,
                   TokenType2.ELSE,
                   TokenType2.ELSIF,
                   TokenType2.ENSURE,
                   TokenType2.ENUM,
                   TokenType2.EXTENDS,
                   TokenType2.FINAL,
                   TokenType2.FINALLY,
                   TokenType2.FLOAT,
                   TokenType2.FOR,
                   TokenType2.GOTO,
                   TokenType2.IF,
                   TokenType2.IN,
                   TokenType2.IMPLEMENTS,
                   TokenType2.IMPORT,
                   TokenType2.INSTANCEOF,
                   TokenType2.INT,
                   TokenType2.INTERFACE,
                   TokenType2.LONG,
                   TokenType2.MOD,
                   TokenType2.NATIVE,
                   TokenType2.NEW,
                   TokenType2.NEXT,
                   TokenType2.PACKAGE,
                   TokenType2.PRIVATE,
                   TokenType2.PROTECTED,
                   TokenType2.PUBLIC,
                   TokenType2.REDO,
                   TokenType2.REPEAT,
                   TokenType2.RESCUE,
                   TokenType2.RETRY,
                   TokenType2.RETURN,
                   TokenType2.SELF,
                   TokenType2.SHORT,
                   TokenType2.STATIC,
                   TokenType2.STRICTFP,
                   TokenType2.SUPER,
                   TokenType2.SWITCH,
                   TokenType2.SYNCHRONIZED,
                   TokenType2.THEN,
                   TokenType2.THIS,
                   TokenType2.THROW,
                   TokenType2.THROWS,
                   TokenType2.TO,
                   TokenType2.TRANSIENT,
                   TokenType2.TRY,
                   TokenType2.UNDEF,
                   TokenType2.UNLESS,
                   TokenType2.UNTIL,
                   TokenType2.VOID,
                   TokenType2.VOLATILE,
                   TokenType2.WHEN,
                   TokenType2.WHILE,
                   TokenType2.YIELD
  ),
  SEPARATOR(TokenType2.LPAREN, TokenType2.RPAREN, TokenType2.LBRACE, TokenType2.RBRACE, TokenType2.DOT, TokenType2.COMMA),
  /**
   * OPERATOR also takes SEMICOLON, and it shares NOT, AND, OR, XOR and MOD with RESERVED_KEYWORD,
   * so one kind can be accepted by several classes.
   */
  OPERATOR(TokenType2.EQ, TokenType2.NOT_EQ, TokenType2.GT, TokenType2.LT, TokenType2.LT_EQ, TokenType2.GT_EQ, TokenType2.NOT, TokenType2.COMP, TokenType2.QUESTION, TokenType2.COLON, TokenType2.PLUS, TokenType2.MINUS, TokenType2.MULT, TokenType2.DIV, TokenType2.AND, TokenType2.OR, TokenType2.XOR, TokenType2.MOD, TokenType2.SEMICOLON),
  ADD_OPERATOR(TokenType2.PLUS, TokenType2.MINUS),
  /**
   * PRIO1 groups AND with MULT, DIV and MOD, and PRIO2 groups OR and XOR with PLUS and MINUS.
   */
  PRIO1_OPERATOR(TokenType2.MULT, TokenType2.DIV, TokenType2.AND, TokenType2.MOD),
  PRIO2_OPERATOR(TokenType2.PLUS, TokenType2.MINUS, TokenType2.OR, TokenType2.XOR),
  AND_OPERATOR(TokenType2.AND),
  OR_OPERATOR(TokenType2.OR, TokenType2.XOR),
  NOT_OPERATOR(TokenType2.NOT),
  MUL_OPERATOR(TokenType2.MULT, TokenType2.DIV),

  COMMENT(TokenType2.COMMENT),
  STRING(TokenType2.STRING_LITERAL),
  IDENTIFIER(TokenType2.IDENTIFIER),
  /**
   * RESERVED_KEYWORD is declared above, so its kinds are already filled in when they are copied
   * here. EXTENDED_IDENTIFIER accepts IDENTIFIER and every keyword kind such as TokenType2.WHILE,
   * but not the constant RESERVED_KEYWORD itself, since accepts checks only identity and the kind
   * set.
   */
  EXTENDED_IDENTIFIER(RESERVED_KEYWORD, TokenType2.IDENTIFIER),
  NUMERIC_LITERAL(TokenType2.INTEGER_LITERAL, TokenType2.FLOATING_POINT_LITERAL),
  EXPRESSIONS(TokenType2.INTEGER_LITERAL, TokenType2.FLOATING_POINT_LITERAL),

  LITERAL(TokenType2.INTEGER_LITERAL, TokenType2.FLOATING_POINT_LITERAL, TokenType2.STRING_LITERAL),

  UNSPECIFIED,
  ILLEGALCHARACTER,

  /**
   * Shares the set made by EnumSet.allOf, so it accepts every TokenType2 kind; ParseNode.toString
   * uses it to tell token nodes from rule nodes.
   */
  TOKEN(EnumSet.allOf(TokenType2.class)),

  TRUTH_VALUE(TokenType2.TRUE, TokenType2.FALSE),
  BOOLEAN_VALUE_EXPRESSION,
  BOOLEAN_TERM,
  BOOLEAN_FACTOR,
  PARENTHESIZED_BOOLEAN_VALUE_EXPRESSION,
  ARITHMETIC_EXPRESSION,
  ARITHMETIC_TERM,
  ARITHMETIC_FACTOR,
  PARENTHESIZED_ARITHMETIC_EXPRESSION,
  METHOD_CALL_EXPRESSION,


  ASSIGNMENT_OPERATOR(TokenType2.ASSIGN),
  ARITHMETIC_ASSIGNMENT,
  LOGICAL_EXPRESSION_OPERATOR(TokenType2.OR, TokenType2.XOR),
  ARITHMETIC_LOGICAL_EXPRESSION,
  LOGICAL_TERM_OPERATOR(TokenType2.AND),
  ARITHMETIC_LOGICAL_TERM,
  EQUALITY_OPERATOR(TokenType2.EQ, TokenType2.NOT_EQ),
  ARITHMETIC_EQUALITY,
  RELATIONAL_OPERATOR(TokenType2.LT, TokenType2.GT, TokenType2.LT_EQ, TokenType2.GT_EQ),
  ARITHMETIC_RELATIONAL,
  ADDITIVE_EXPRESSION_OPERATOR(TokenType2.PLUS, TokenType2.MINUS),
  ARITHMETIC_ADDITIVE_EXPRESSION,
  MULTIPLICATIVE_TERM_OPERATOR(TokenType2.MULT, TokenType2.DIV, TokenType2.MOD),
  ARITHMETIC_MULTIPLICATIVE_TERM,
  EXPRESSION,

  WHILE,
  FOR,
  IF,
  ELSE,

  LIST_INITIALIZER,
  EXPRESSION_LIST,
  BLOCK,
  /**
   * BINARY_OPERATOR includes ASSIGN along with the logical, comparison and arithmetic kinds, but
   * not NOT or COMP.
   */
  BINARY_OPERATOR(
      TokenType2.ASSIGN, TokenType2.OR, TokenType2.XOR, TokenType2.AND, TokenType2.EQ, TokenType2.NOT_EQ, TokenType2.LT, TokenType2.GT, TokenType2.LT_EQ, TokenType2.GT_EQ, TokenType2.PLUS, TokenType2.MINUS, TokenType2.MULT, TokenType2.DIV, TokenType2.MOD),

  ;

  /**
   * Raw EnumSet of TokenType2 kinds; for constants built through the other constructors it starts
   * empty and is filled by addMemberType.
   */
  private EnumSet memberTypes;

  /**
   * Used by the constants with no arguments, which therefore accept only themselves.
   */
  TokenType() {
    memberTypes = EnumSet.noneOf(TokenType2.class);
  }

  TokenType(@NotNull TokenTest... types) {
    memberTypes = EnumSet.noneOf(TokenType2.class);

    for (TokenTest component : types) {
      addMemberType(component);
    }
  }

  TokenType(EnumSet memberTypes) {
    this.memberTypes = memberTypes;
  }

  /**
   * A TokenType argument contributes its current member kinds, not itself, so a later test against
   * that constant is not matched through this one. A TokenType2 argument is added directly, and
   * any other TokenTest is ignored.
   */
  private void addMemberType(TokenTest type) {
    if (type instanceof TokenType) {
      TokenType memberType = (TokenType) type;

      memberTypes.addAll(memberType.memberTypes);
    }

    if (type instanceof TokenType2) {
      TokenType2 memberType = (TokenType2) type;

      memberTypes.add(memberType);
    }
  }

  /**
   * Example: ADD_OPERATOR.accepts(TokenType2.MINUS) and ADD_OPERATOR.accepts(ADD_OPERATOR) are
   * true, while ADD_OPERATOR.accepts(MUL_OPERATOR) is false.
   */
  public boolean accepts(TokenTest tt) {
    return tt == this || memberTypes.contains(tt);
  }
}
