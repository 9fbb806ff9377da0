/*
 * Fallback element that NodeFactory builds for a parse node whose type matches none of its checks.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public class UnknownNode extends Node {
    public UnknownNode(ParseNode node) {
        super(node);
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visit(this);
    }

    @Override
    public String toString() {
        // Delegates to the wrapped parse node's toString, so an unknown node prints as its source
        // node does.
        return this.node.toString();
    }
}
