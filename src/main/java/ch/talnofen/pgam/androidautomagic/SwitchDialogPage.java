/*
 * Describes one page of a SwitchDialog: its title, its inflated view, its button ids and flags,
 * and maps from view ids to HTML strings; SwitchDialog reads these package-private fields
 * directly.
 */
package ch.talnofen.pgam.androidautomagic;

import android.view.View;

import java.util.HashMap;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class SwitchDialogPage {
    @Nls
    @NotNull
    CharSequence title;

    @NotNull
    View pageView;

    int previousButtonId;

    boolean previousButtonVisible;

    int nextButtonId;

    boolean closeOnNext;

    /**
     * Keys are view ids inside pageView, and values are HTML shown through Html.fromHtml.
     */
    HashMap textViews;

    /**
     * Loaded with WebView.loadData in showPage; addText fills only textViews.
     */
    HashMap webViews;

    public SwitchDialogPage(@Nls @NotNull CharSequence title, @NotNull View pageView,
                            int previousButtonId, boolean previousButtonVisible,
                            int nextButtonId, boolean closeOnNext) {
        this.title = title;
        this.pageView = pageView;

        this.previousButtonId = previousButtonId;
        this.previousButtonVisible = previousButtonVisible;

        this.nextButtonId = nextButtonId;
        this.closeOnNext = closeOnNext;

        textViews = new HashMap<Integer, String>();
        webViews = new HashMap<Integer, String>();
    }

    /**
     * Returns this so calls can be chained. Adding text again under the same id replaces the
     * earlier text.
     */
    public SwitchDialogPage addText(int id, String text) {
        textViews.put(id, text);
        return this;
    }
}
