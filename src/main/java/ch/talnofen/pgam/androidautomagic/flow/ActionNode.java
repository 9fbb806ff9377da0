/*
 * Flow node wrapping one Action. Its label is the action's display text passed through
 * FormatUtils.highlight with the flag set to true.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.action.Action;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;

import org.jetbrains.annotations.NotNull;

public class ActionNode extends AbstractNode {

    @NotNull
    private Action action;

    public ActionNode(@NotNull Flow context, @NotNull Action action) {
        super(context);
        Preconditions.checkNotNull(action);
        this.action = action;
    }

    @NotNull
    public Action getAction() {
        return action;
    }

    public void setAction(@NotNull Action action) {
        this.action = action;
        // Replacing the action reports this node to the owning Flow through notifyElementAdded,
        // the same call used when elements are added.
        context.notifyElementAdded(this);
    }

    @NotNull
    public String getTitle(@NotNull Context context) {
        return action.getDisplayText();
    }

    @Override
    @NotNull
    public String getLabel(@NotNull Context context) {
        return FormatUtils.highlight(getTitle(context), true);
    }
    
}
