/*
 * Directed edge in a flow. It knows its target node, its kind, and the side of each box it leaves
 * and enters, and it holds two offsets and a ConnectionPath. The source is not a constructor
 * argument: AbstractNode.addLink sets it, and removeLinksTo clears it back to null.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import ch.talnofen.pgam.androidautomagic.ConnectionPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Connection {

    @Nullable
    private Node source;

    /**
     * Both offsets start at 0 and change only through their setters.
     */
    private long sourceOffset;

    private long targetOffset;

    @NotNull
    private Node target;

    @NotNull
    private ConnectionType kind;

    @NotNull
    private Direction fromSide;

    @NotNull
    private Direction toSide;

    @NotNull
    private ConnectionPath pathState;

    /**
     * Target and kind are fixed once the connection is built; only the two sides can be changed
     * later.
     */
    public Connection(@NotNull Node target, @NotNull ConnectionType kind, @NotNull Direction fromSide, @NotNull Direction toSide) {
        this.target = target;
        this.kind = kind;
        this.fromSide = fromSide;
        this.toSide = toSide;
        // Each connection owns its own path object, and the path's connection field is pointed
        // back at this edge.
        this.pathState = new ConnectionPath();
        this.pathState.connection = this;
    }

    public long getSourceOffset() {
        return sourceOffset;
    }

    public void setSourceOffset(long sourceOffset) {
        this.sourceOffset = sourceOffset;
    }

    public long getTargetOffset() {
        return targetOffset;
    }

    public void setTargetOffset(long targetOffset) {
        this.targetOffset = targetOffset;
    }

    @NotNull
    public ConnectionPath getPathState() {
        return pathState;
    }

    @NotNull
    public Node getTarget() {
        return target;
    }

    public void setSource(@Nullable Node source) {
        this.source = source;
    }

    @NotNull
    public ConnectionType getKind() {
        return kind;
    }

    @NotNull
    public Direction getFromSide() {
        return fromSide;
    }

    public void setFromSide(@NotNull Direction fromSide) {
        this.fromSide = fromSide;
    }

    @NotNull
    public Direction getToSide() {
        return toSide;
    }

    public void setToSide(@NotNull Direction toSide) {
        this.toSide = toSide;
    }
}
