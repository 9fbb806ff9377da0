/*
 * Empty abstract base type that ExpressionParser extends; it declares no members.
 */
package ch.talnofen.pgam.androidautomagic.parser;

public abstract class AbstractParser {

}
