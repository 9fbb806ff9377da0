/*
 * Defines the contract for one step of a flow: running it, exposing variables, showing and naming
 * it, and hooks for its editing screen. In the implementations shown, showSummary fills a summary
 * layout, using an earlier action's values when one is given. readFromView later copies the edited
 * values back into the action's fields, and writeXml/readXml persist them. createPanel may return
 * null when the action needs no disclaimer panel.
 */
package ch.talnofen.pgam.androidautomagic.action;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ch.talnofen.pgam.androidautomagic.ActionActivity;
import ch.talnofen.pgam.androidautomagic.execution.ActionExecutor;
import ch.talnofen.pgam.androidautomagic.execution.Disclaimer;
import ch.talnofen.pgam.androidautomagic.execution.DisplayableValue;
import ch.talnofen.pgam.androidautomagic.execution.VariableSource;
import ch.talnofen.pgam.androidautomagic.persistence.Nameable;
import ch.talnofen.pgam.androidautomagic.service.ActionManagerService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The behaviour interface for an action of a flow
 */
public interface Action extends ActionExecutor, VariableSource, DisplayableValue, Nameable {

    /**
     * Creates the optional disclaimer panel.
     *
     * @param context the context
     * @return the created disclaimer panel or null
     */
    @Nullable
    Disclaimer createPanel(@NotNull Context context);

    /**
     * Counterpart of showSummary: reads the values the user edited from the same layout and stores
     * them in this action.
     */
    void readFromView(@NotNull ViewGroup summaryLayout);

    void onActivityResult(@NotNull ActionActivity activity, @NotNull ViewGroup summaryLayout, int requestCode, int resultCode, @Nullable Intent data);

    /**
     * oldAction may be null; when it is an action of the same type, its values prefill the layout.
     */
    void showSummary(@NotNull ActionActivity activity, @NotNull ViewGroup summaryLayout, @Nullable Action oldAction);

    void setupLayout(@NotNull ActionActivity activity, @NotNull LinearLayout innerLayout, @Nullable Action oldAction);

    void onServiceBound(@NotNull ActionManagerService actionManagerService);

    void setUseDefaultName(boolean useDefaultName);

    /**
     * Supplies the suggested name that showSummary passes to the activity.
     */
    String getDefaultName(@NotNull Context context);

    boolean isUseDefaultName();

}
