/*
 * Empty callback type passed through ScriptHighlighter.install; it declares no methods.
 */
package ch.talnofen.pgam.androidautomagic.parser;

public interface HighlightListener {

}
