/*
 * Wraps a parse node as an Operand, so expression lists keep it, and routes visitors to their
 * overload for this class through accept.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class FloatingPointLiteralNode extends Node implements Operand {
    public FloatingPointLiteralNode(ParseNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visit(this);
    }
}
