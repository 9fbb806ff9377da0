/*
 * Wraps an expression-list parse node, offers the children that build into operands, and joins the
 * visitor scheme through accept.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ExpressionListNode extends Node implements Operand {

    public ExpressionListNode(ParseNode node) {
        super(node);
    }

    /**
     * Builds each child in order and keeps only Operand elements, so other children drop out and
     * no operand child gives an empty list.
     */
    public ArrayList getExpressionChildren() {
        ArrayList result = new ArrayList();
        for (ParseNode child : (ArrayList<ParseNode>) getNode().getChildren()) {
            Element element = (Element) child.build();
            if (element instanceof Operand) {
                result.add(element);
            }
        }
        return result;
    }

    @Override
    public void accept(@NotNull Visitor visitor) {
        visitor.visit(this);
    }
}
