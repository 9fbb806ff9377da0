package ch.talnofen.pgam.androidautomagic;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import ch.talnofen.pgam.androidautomagic.flow.Connection;
import ch.talnofen.pgam.androidautomagic.flow.Node;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drawing state of one connection: the line and arrow paths of the last draw, the point where its
 * label (and delete button) sits, and the handles that move its ends to another side of a node.
 */
public class ConnectionPath {

    /**
     * Half the edge of the square touch area around each side handle.
     */
    private static final float HANDLE_SIZE = 20;

    public Connection connection;

    /**
     * Null until the connection has been drawn once.
     */
    @Nullable
    public Node sourceNode;

    @NotNull
    public final Path path = new Path();

    @NotNull
    public final Path arrowPath = new Path();

    @NotNull
    public final PointF labelPoint = new PointF();

    /**
     * Places the handles on the midpoints of the four sides of the source node.
     */
    public void layoutFromHandles(@NotNull RectF north, @NotNull RectF south, @NotNull RectF west, @NotNull RectF east) {
        // Before the first draw there is no source node, so the four rects keep whatever bounds
        // they had.
        if (sourceNode != null) {
            layoutHandles(sourceNode.getBounds(), north, south, west, east);
        }
    }

    /**
     * Places the handles on the midpoints of the four sides of the target node.
     */
    public void layoutToHandles(@NotNull RectF north, @NotNull RectF south, @NotNull RectF west, @NotNull RectF east) {
        // The target is read from the connection, not from a field set by drawing.
        layoutHandles(connection.getTarget().getBounds(), north, south, west, east);
    }

    private static void layoutHandles(@NotNull RectF bounds, @NotNull RectF north, @NotNull RectF south, @NotNull RectF west, @NotNull RectF east) {
        setAround(north, bounds.centerX(), bounds.top);
        setAround(south, bounds.centerX(), bounds.bottom);
        setAround(west, bounds.left, bounds.centerY());
        setAround(east, bounds.right, bounds.centerY());
    }

    private static void setAround(@NotNull RectF rect, float x, float y) {
        // For example, a point (100, 50) with HANDLE_SIZE 20 gives a 40 by 40 square from (80, 30)
        // to (120, 70).
        rect.set(x - HANDLE_SIZE, y - HANDLE_SIZE, x + HANDLE_SIZE, y + HANDLE_SIZE);
    }
}
