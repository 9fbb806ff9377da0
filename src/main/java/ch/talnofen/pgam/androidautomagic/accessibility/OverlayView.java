/*
 * Dims the whole activity and outlines every node of AccessibilityInfoActivity.rootNode, shifting
 * each node's screen bounds up by scrollOffset so they line up with the view. Each draw makes two
 * passes over the tree: thin gray outlines for nodes that are neither focused nor selected, then
 * thick green ones for focused or selected nodes, so the green outlines end up on top. The
 * activity's touch handler reads the same scrollOffset to map touches back to screen coordinates.
 */
package ch.talnofen.pgam.androidautomagic.accessibility;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.Window;

import org.jetbrains.annotations.NotNull;

class OverlayView
        extends View
{
    final AccessibilityInfoActivity activity;
    private Paint fillPaint;
    private Paint strokePaint;
    /**
     * Reused for every node in drawNodes, so drawing does not create a rectangle per node.
     */
    private Rect tempRect = new Rect();
    /**
     * Stays zero until a draw takes it from the top of the visible display frame.
     */
    int scrollOffset;

    OverlayView(AccessibilityInfoActivity activity, Context context)
    {
        super(context);

        this.activity = activity;

        initPaints();
    }

    private void initPaints()
    {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(100, 0, 0, 0));

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Redraws only for a nonzero offset; a frame top of zero leaves the offset at zero, so the
     * next draw tries again.
     */
    public void setScrollOffset(final int scrollOffset)
    {
        this.scrollOffset = scrollOffset;
        if (scrollOffset != 0)
        {
            invalidate();
        }
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas)
    {
        super.onDraw(canvas);

        canvas.drawRect(0, 0, getWidth(), getHeight(), fillPaint);

        // take the top of the visible display frame as offset while none is known yet
        if (scrollOffset == 0)
        {
            final Window window = activity.getWindow();
            final Rect rect = new Rect();
            window.getDecorView().getWindowVisibleDisplayFrame(rect);
            // activity.overlay is this view, and because the field is set before drawNodes runs,
            // the rest of this draw already uses the new offset.
            activity.overlay.setScrollOffset(rect.top);
        }

        final NodeInfo rootNode = AccessibilityInfoActivity.rootNode;
        if (rootNode != null)
        {
            drawNodes(canvas, rootNode, false);
            drawNodes(canvas, rootNode, true);
        }
    }

    /**
     * The withFocus flag selects the group of nodes drawn in a pass, and the whole subtree is
     * visited in both passes.
     */
    private void drawNodes(@NotNull Canvas canvas, @NotNull NodeInfo node, final boolean withFocus)
    {
        tempRect.set(node.getBounds());
        tempRect.offset(0, -scrollOffset);

        if (node.isFocusedOrSelected())
        {
            if (withFocus)
            {
                strokePaint.setColor(Color.GREEN);
                strokePaint.setStrokeWidth(4);
                canvas.drawRect(tempRect, strokePaint);
            }
        } else
        {
            if (!withFocus)
            {
                strokePaint.setStrokeWidth(2);
                strokePaint.setColor(Color.GRAY);
                canvas.drawRect(tempRect, strokePaint);
            }
        }

        for (int i = 0; i < node.getChildren().size(); i++)
        {
            final NodeInfo child = node.getChildren().get(i);
            if (child != null)
            {
                drawNodes(canvas, child, withFocus);
            }
        }
    }
}
