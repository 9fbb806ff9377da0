/*
 * Base for flow nodes. It keeps a node's on-screen box, its flow id and sequence number, and its
 * outgoing connections, and lets subclasses reach the owning Flow through context. The links live
 * in one list that getLinks hands out directly, so callers see and can change it. addLink and
 * removeLinksTo keep each Connection's source in step with whether it is in that list.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractNode implements Node {

    private long flowId;

    private long sequence;

    @NotNull
    protected Flow context;

    @NotNull
    private RectF bounds;

    @NotNull
    private ArrayList links;

    protected AbstractNode(@NotNull Flow context) {
        this.context = context;
        bounds = new RectF();
        // Every new node starts as a 140 by 105 box with its top-left corner at the origin;
        // centerAt moves the box without resizing it.
        bounds.set(0, 0, 140, 105);
        links = new ArrayList();
    }

    @Override
    @NotNull
    public RectF getBounds() {
        return bounds;
    }

    public void centerAt(float x, float y) {
        // Shifts the box so its middle lands on (x, y). For the default box, centerAt(200, 100)
        // puts the top-left corner at (130, 47.5).
        bounds.offsetTo(x - bounds.width() / 2, y - bounds.height() / 2);
    }

    @Override
    public long getFlowId() {
        return flowId;
    }

    public void setFlowId(long nodeId) {
        this.flowId = nodeId;
    }

    @Override
    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    @Override
    public boolean addLink(@NotNull Connection connection) {
        final boolean result;
        // contains relies on Connection's equals, which Connection does not override, so only the
        // same object counts as a duplicate. A duplicate returns false and leaves its source
        // untouched.
        if (!links.contains(connection)) {
            connection.setSource(this);
            result = links.add(connection);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public boolean removeLinksTo(@NotNull Node node) {
        boolean removed = false;
        for (Iterator iterator = links.iterator(); iterator.hasNext(); ) {
            Connection connection = (Connection) iterator.next();
            // Targets are matched by identity. Each matching link has its source cleared before it
            // is removed, and the result is true if at least one link was removed.
            if (connection.getTarget() == node) {
                connection.setSource(null);
                iterator.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    @NotNull
    public ArrayList getLinks() {
        return links;
    }

    @NotNull
    public ArrayList getLinksOfType(ConnectionType kind) {
        // Builds a fresh list, so changing the result does not touch this node's links.
        final ArrayList linksOfKind = new ArrayList();
        for (Object aLink : links) {
            Connection link = (Connection) aLink;
            if (link.getKind() == kind) {
                linksOfKind.add(link);
            }
        }
        return linksOfKind;
    }

}
