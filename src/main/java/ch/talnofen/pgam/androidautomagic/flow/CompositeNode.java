/*
 * Flow node holding a duplicate-free list of Triggers. Adding or removing a trigger also registers
 * or unregisters the owning Flow on that trigger through addFlow or removeFlow. It then calls the
 * Flow's notifyElementAdded with this node, so the trigger side and the node side change together.
 * getLabel joins the triggers' highlighted display texts, and allItemsDone reports whether none of
 * them is active.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;

import ch.talnofen.pgam.androidautomagic.trigger.Trigger;
import ch.talnofen.pgam.androidautomagic.util.FormatUtils;
import ch.talnofen.pgam.androidautomagic.util.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CompositeNode extends AbstractNode {

    @NotNull
    private ArrayList children;

    public CompositeNode(@NotNull Flow context) {
        super(context);

        Preconditions.checkNotNull(context);

        children = new ArrayList();
    }

    public void addItem(@NotNull Trigger trigger) {
        Preconditions.checkNotNull(trigger);

        // A trigger that is already present is ignored: no addFlow call is made and no
        // notification is sent.
        if (!children.contains(trigger)) {
            children.add(trigger);
            trigger.addFlow(context);
            context.notifyElementAdded(this);
        }
    }

    public boolean removeItem(@NotNull Trigger trigger) {
        Preconditions.checkNotNull(trigger);

        final boolean result;
        // When the trigger is not in the list, this returns false with no side effects.
        if (children.contains(trigger)) {
            trigger.removeFlow(context);
            children.remove(trigger);
            context.notifyElementAdded(this);
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public void clearItems() {
        boolean removed = false;
        // Unregisters the flow from each trigger while emptying the list. The notification is sent
        // once at the end, and not at all if the list was already empty.
        for (Iterator iterator = children.iterator(); iterator.hasNext(); ) {
            Trigger trigger = (Trigger) iterator.next();
            trigger.removeFlow(context);
            iterator.remove();
            removed = true;
        }
        if (removed) {
            context.notifyElementAdded(this);
        }
    }

    public boolean containsItem(Trigger trigger) {
        return children.contains(trigger);
    }

    @NotNull
    public List<Trigger> getItems() {
        // Read-only view of the live list: later adds and removes show through it, but callers
        // cannot change it.
        return Collections.unmodifiableList(children);
    }

    @Override
    @NotNull
    public String getLabel(@NotNull Context context) {
        Preconditions.checkNotNull(context);

        final String result;
        if (children.isEmpty()) {
            result = "";
        } else {
            final StringBuilder builder = new StringBuilder(50);
            for (Object aChildren : children) {
                Trigger trigger = (Trigger) aChildren;
                // Each trigger's text is highlighted according to whether it is active and
                // followed by ", ". For triggers "A" and "B" the builder holds "A, B, ", and the
                // trim below leaves "A, B".
                builder.append(FormatUtils.highlight(trigger.getDisplayText(), trigger.isActive())).append(", ");
            }
            if (builder.length() > 0) {
                builder.delete(builder.length() - 2, builder.length());
            }
            result = builder.toString();
        }
        return result;
    }

    public boolean allItemsDone() {
        // An empty node counts as done; otherwise the node is done only when no trigger reports
        // isActive.
        if (children.isEmpty()) {
            return true;
        } else {
            for (Object aChildren : children) {
                Trigger trigger = (Trigger) aChildren;
                if (trigger.isActive()) {
                    return false;
                }
            }
            return true;
        }
    }
}
