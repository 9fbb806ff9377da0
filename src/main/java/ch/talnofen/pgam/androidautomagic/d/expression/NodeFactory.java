/*
 * Turns a parse node into an Element by testing its type against a fixed chain of token types and
 * wrapping the node in the class paired with the first match. Identity checks against TokenType
 * and TokenType2 constants come first, then two category tests through accepts. Any node left over
 * becomes an UnknownNode, so the result is never null. Through transform the same logic serves as
 * a NodeTransformer.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;
import ch.talnofen.pgam.androidautomagic.parser.TokenTest;
import ch.talnofen.pgam.androidautomagic.parser.TokenType;
import ch.talnofen.pgam.androidautomagic.parser.TokenType2;

import org.jetbrains.annotations.NotNull;

public class NodeFactory implements NodeTransformer {
    @Override
    public Object transform(ParseNode node) {
        return createNode(node);
    }

    @NotNull
    public Element createNode(@NotNull ParseNode node) {
        // Types are compared with == below, so a match needs the very same constant instance, not
        // an equal one.
        final TokenTest nodeType = node.getType();

        // Classes such as ForNode and ExpressionListNode test built children with instanceof, so
        // changing which class a type maps to here changes what their searches find.
        if (nodeType == TokenType.ROOT) {
            return new Whitespace(node);
        } else if (nodeType == TokenType.EXPRESSION_LIST) {
            return new ExpressionListNode(node);
        } else if (nodeType == TokenType.WHILE) {
            return new Block(node);
        } else if (nodeType == TokenType.FOR) {
            return new ForNode(node);
        } else if (nodeType == TokenType.IF) {
            return new Conditional(node);
        } else if (nodeType == TokenType.LIST_INITIALIZER) {
            return new ArgumentList(node);
        } else if (nodeType == TokenType.ELSE) {
            return new Token(node);
        } else if (nodeType == TokenType.EXPRESSION) {
            return new Value(node);
        } else if (nodeType == TokenType.METHOD_CALL_EXPRESSION) {
            return new FunctionCall(node);
        } else if (nodeType == TokenType.BOOLEAN_VALUE_EXPRESSION) {
            return new Punctuation(node);
        } else if (nodeType == TokenType.BOOLEAN_TERM) {
            return new Terminator(node);
        } else if (nodeType == TokenType.BOOLEAN_FACTOR) {
            return new Separator(node);
        } else if (nodeType == TokenType.PARENTHESIZED_BOOLEAN_VALUE_EXPRESSION) {
            return new Comment(node);
        } else if (nodeType == TokenType.ARITHMETIC_EXPRESSION) {
            return new Priority2Expression(node);
        } else if (nodeType == TokenType.ARITHMETIC_TERM) {
            return new Priority1Expression(node);
        } else if (nodeType == TokenType.ARITHMETIC_FACTOR) {
            return new UnaryExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_ASSIGNMENT) {
            return new MultiplicativeExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_LOGICAL_EXPRESSION) {
            return new AssignmentExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_LOGICAL_TERM) {
            return new ShiftExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_EQUALITY) {
            return new ComparisonExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_RELATIONAL) {
            return new LogicalExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_ADDITIVE_EXPRESSION) {
            return new AdditiveExpression(node);
        } else if (nodeType == TokenType.ARITHMETIC_MULTIPLICATIVE_TERM) {
            return new BitwiseExpression(node);
        } else if (nodeType == TokenType.PARENTHESIZED_ARITHMETIC_EXPRESSION) {
            return new Subscript(node);
        } else if (nodeType == TokenType2.STRING_LITERAL) {
            return new Identifier(node);
        } else if (nodeType == TokenType2.FLOATING_POINT_LITERAL) {
            return new FloatingPointLiteralNode(node);
        } else if (nodeType == TokenType2.INTEGER_LITERAL) {
            return new Negation(node);
        } else if (nodeType == TokenType2.TRUE) {
            return new Literal(node);
        } else if (nodeType == TokenType2.FALSE) {
            return new FalseLiteralNode(node);
        } else if (nodeType == TokenType2.NULL) {
            return new Grouping(node);
        } else if (nodeType == TokenType2.IDENTIFIER) {
            return new IdentifierNode(node);
        } else if (TokenType.IGNORE.accepts(nodeType)) {
            return new Operator(node);
        } else if (TokenType.TOKEN.accepts(nodeType)) {
            return new Keyword(node);
        } else {
            // Catches every type not matched above, keeping createNode total so callers never
            // receive null.
            return new UnknownNode(node);
        }
    }
}
