package ch.talnofen.pgam.androidautomagic.action;

/**
 * The spinner position is used as the ordinal (values()[position]), and name() is what the XML
 * stores and valueOf reads back. Reordering constants changes which type a saved selection maps
 * to, and renaming one stops older XML from loading.
 */
public enum InputDialogType {

    /** Text input */
    TEXT,

    /** Password input */
    PASSWORD,

    /** Single choice */
    SINGLE_CHOICE
}
