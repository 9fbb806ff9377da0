package ch.talnofen.pgam.androidautomagic.action;

/**
 * Separator type
 */
public enum Separator {

    /**
     * Comma - symbol is ','
     */
    COMMA(","),
    /**
     * Semicolon - symbol is ';'
     */
    SEMICOLON(";"),
    /**
     * Tabulator - symbol is '\t'
     */
    TABULATOR("\t");

    /**
     * The literal character placed between fields.
     */
    private String value;

    Separator(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
