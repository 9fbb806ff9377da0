/*
 * Contract for turning a parse node into some non-null object.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import ch.talnofen.pgam.androidautomagic.parser.ParseNode;

import org.jetbrains.annotations.NotNull;

public interface NodeTransformer {
  @NotNull Object transform(ParseNode parseNode);
}
