package ch.talnofen.pgam.androidautomagic;

import ch.talnofen.pgam.androidautomagic.execution.ExecutionContext;
import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.action.InputDialogType;
import ch.talnofen.pgam.androidautomagic.flow.ActionNode;
import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Flow;
import ch.talnofen.pgam.androidautomagic.flow.FlowExecutionContext;

import org.jetbrains.annotations.NotNull;

/**
 * Plain holder that bundles one flow's display fields with its related objects. The constructor
 * stores each argument unchanged, and the annotations declare that none of the reference arguments
 * may be null.
 */
class FlowData {

    @NotNull
    String name;
    @NotNull
    InputDialogType type;
    @NotNull
    String group;
    @NotNull
    String description;
    @NotNull
    String label;
    boolean enabled;
    long lastRun;
    @NotNull
    String title;
    @NotNull
    public Flow flow;
    @NotNull
    FlowExecutionContext variable;
    @NotNull
    Connection condition;
    @NotNull
    public Action trigger;
    @NotNull
    public ActionNode action;
    @NotNull
    public ExecutionContext setting;

    FlowData(@NotNull String name, @NotNull InputDialogType type, @NotNull String group, @NotNull String description,
             @NotNull String label, boolean enabled, long lastRun, @NotNull String title,
             @NotNull Flow flow, @NotNull FlowExecutionContext variable,
             @NotNull Connection condition, @NotNull Action trigger,
             @NotNull ActionNode action, @NotNull ExecutionContext setting) {
        this.name = name;
        this.type = type;
        this.group = group;
        this.description = description;
        this.label = label;
        this.enabled = enabled;
        this.lastRun = lastRun;
        this.title = title;
        this.flow = flow;
        this.variable = variable;
        this.condition = condition;
        this.trigger = trigger;
        this.action = action;
        this.setting = setting;
    }

}
