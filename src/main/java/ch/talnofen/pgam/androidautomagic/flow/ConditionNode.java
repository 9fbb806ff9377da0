/*
 * Flow node wrapping one Condition, built like the action node. Its label is the condition's
 * display text highlighted with the flag set to true, and setCondition reports the change to the
 * owning Flow through notifyElementAdded.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.condition.Condition;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;

import org.jetbrains.annotations.NotNull;

public class ConditionNode extends AbstractNode {

    @NotNull
    private Condition condition;

    public ConditionNode(@NotNull Flow context, @NotNull Condition condition) {
        super(context);
        Preconditions.checkNotNull(condition);
        this.condition = condition;
    }

    @NotNull
    public Condition getCondition() {
        return condition;
    }

    public void setCondition(@NotNull Condition condition) {
        this.condition = condition;
        context.notifyElementAdded(this);
    }

    @NotNull
    public String getTitle(@NotNull Context context) {
        return condition.getDisplayText();
    }

    @Override
    @NotNull
    public String getLabel(@NotNull Context context) {
        return FormatUtils.highlight(getTitle(context), true);
    }

}
