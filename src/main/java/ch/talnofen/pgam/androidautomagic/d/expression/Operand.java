/*
 * Marker interface; Priority1Expression and Priority2Expression use instanceof Operand to locate
 * their operands.
 */
package ch.talnofen.pgam.androidautomagic.d.expression;

public interface Operand {
}
