/*
 * Per-run import state shared by all parse methods: a mode flag, off by default, and one result
 * object they all fill.
 */
package ch.talnofen.pgam.androidautomagic.persistence;

import org.jetbrains.annotations.NotNull;

public class ImportState {

    private boolean importMode = false;

    @NotNull
    private FlowImportResult result = new FlowImportResult();

    public boolean isImportMode() {
        return importMode;
    }

    public void setImportMode(boolean importMode) {
        this.importMode = importMode;
    }

    @NotNull
    public FlowImportResult getResult() {
        return result;
    }

}
