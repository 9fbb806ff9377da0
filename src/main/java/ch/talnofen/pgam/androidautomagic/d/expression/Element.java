/*
 * Visitor entry points: accept visits the element itself, acceptChildren forwards the visitor to
 * its children.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

import org.jetbrains.annotations.NotNull;

public interface Element {

  void acceptChildren(@NotNull Visitor visitor);

  void accept(@NotNull Visitor visitor);
}
