package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

/**
 * Element built for an IDENTIFIER token: a variable that is read, assigned or used as a loop
 * variable.
 */
public class IdentifierNode extends Node implements Operand {

  public IdentifierNode(ParseNode node) {
    super(node);
  }

  /**
   * The variable name; a name quoted in single quotes is given without the quotes.
   */
  @NotNull
  public String getName() {
    String name = node.getText();
    // The length check keeps a lone quote from being stripped, where substring(1, 0) would throw.
    // For example, 'my var' gives my var.
    if (name.startsWith("'") && name.endsWith("'") && name.length() > 1) {
      name = name.substring(1, name.length() - 1);
    }
    return name;
  }

  @Override
  public void accept(@NotNull Visitor visitor) {
    visitor.visit(this);
  }
}
