/*
 * Wraps a parse node and finds parts of it on demand by building its children and testing their
 * types, caching nothing between calls. The two forward searches skip the first two children,
 * while the backward search covers all of them. Every search returns null when no child matches.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ForNode extends Node implements Operand {

    public ForNode(ParseNode node) {
        super(node);
    }

    public IdentifierNode getFirstIdentifier() {
        final ArrayList children = getNode().getChildren();
        // Starts at index 2, so the first two children are never considered; with fewer than three
        // children the loop does not run and null comes back.
        for (int i = 2; i < children.size(); i++) {
            final ParseNode node = (ParseNode) children.get(i);
            final Element element = (Element) node.build();
            if (element instanceof IdentifierNode) {
                return (IdentifierNode) element;
            }
        }
        return null;
    }

    public Value getFirstExpression() {
        final ArrayList children = getNode().getChildren();
        for (int i = 2; i < children.size(); i++) {
            final ParseNode node = (ParseNode) children.get(i);
            final Element element = (Element) node.build();
            if (element instanceof Value) {
                return (Value) element;
            }
        }
        return null;
    }

    public Value getLastExpression() {
        final ArrayList children = getNode().getChildren();
        // Scans from the end down to index 0, so unlike getFirstExpression it can land on one of
        // the first two children, and with a single matching child both methods find that same
        // child.
        for (int i = children.size() - 1; i >= 0; i--) {
            final ParseNode node = (ParseNode) children.get(i);
            final Element element = (Element) node.build();
            if (element instanceof Value) {
                return (Value) element;
            }
        }
        return null;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visit(this);
    }
}
