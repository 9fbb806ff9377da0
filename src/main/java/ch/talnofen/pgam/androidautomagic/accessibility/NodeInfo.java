/*
 * Copies a platform accessibility node tree into plain fields, which the info activity and the
 * overlay then read. Each copy keeps its screen bounds, text, content description, action flags
 * and focus/selection bits, with links to its parent and its children. findNodeAt walks the whole
 * tree through collectNodesAt and returns the smallest visible hit. The *Inherited checks walk up
 * the parent links, so a node counts as clickable, checkable and so on when it or any of its
 * ancestors is.
 */
package ch.talnofen.pgam.androidautomagic.accessibility;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NodeInfo
{
    /**
     * Set by from to a fresh list that holds only the non-null child copies.
     */
    @NotNull
    private ArrayList<NodeInfo> children;

    /**
     * Null for the root that from receives without a parent; the *Inherited walks stop there.
     */
    @Nullable
    private NodeInfo parent;

    /**
     * Screen coordinates, as filled in by getBoundsInScreen.
     */
    @NotNull
    private Rect bounds;

    private CharSequence packageName;
    private CharSequence className;
    private CharSequence text;
    private CharSequence contentDescription;

    private int flags;

    private boolean clickable;
    private boolean checkable;
    private boolean longClickable;
    private boolean scrollable;
    /**
     * Invisible nodes stay in the tree and are still outlined by the overlay, but collectNodesAt
     * does not report them as hits.
     */
    private boolean visible;

    /**
     * Copies a platform node and, recursively, its children; null for a null node. The focused
     * and selected states are the flag bits 0x10 and 0x20.
     */
    @Nullable
    public static NodeInfo from(@Nullable final AccessibilityNodeInfo node, @Nullable final NodeInfo parent)
    {
        if (node == null)
        {
            return null;
        }

        final NodeInfo info = new NodeInfo();
        info.parent = parent;
        info.children = new ArrayList<NodeInfo>();
        info.bounds = new Rect();
        node.getBoundsInScreen(info.bounds);
        info.packageName = node.getPackageName();
        info.className = node.getClassName();
        info.text = node.getText();
        info.contentDescription = node.getContentDescription();
        info.flags = (node.isFocused() ? 0x10 : 0) | (node.isSelected() ? 0x20 : 0);
        info.clickable = node.isClickable();
        info.checkable = node.isCheckable();
        info.longClickable = node.isLongClickable();
        info.scrollable = node.isScrollable();
        info.visible = node.isVisibleToUser();
        // Recursion goes as deep as the tree does, and children that the platform returns as null
        // are dropped, so positions in children can differ from the platform's child indices.
        for (int i = 0; i < node.getChildCount(); i++)
        {
            final NodeInfo child = from(node.getChild(i), info);
            if (child != null)
            {
                info.children.add(child);
            }
        }
        return info;
    }

    @Nullable
    public NodeInfo getParent()
    {
        return parent;
    }

    public boolean isClickable()
    {
        return clickable;
    }

    public boolean isCheckable()
    {
        return checkable;
    }

    public boolean isLongClickable()
    {
        return longClickable;
    }

    public boolean isScrollable()
    {
        return scrollable;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Returns the visible node whose bounds contain (x, y) and whose area is smallest, or null
     * when there is none. For example, a 1080x1920 root (area 2073600) and a 200x100 button (area
     * 20000) under the point give the button. The comparison is strict, so on equal areas the node
     * collected first in pre-order wins.
     */
    @Nullable
    public NodeInfo findNodeAt(final int x, final int y)
    {
        final ArrayList<NodeInfo> nodes = new ArrayList<NodeInfo>();

        collectNodesAt(nodes, x, y);

        // find smallest node
        int smallestSize = Integer.MAX_VALUE;
        NodeInfo smallestNode = null;
        for (NodeInfo node : nodes)
        {
            final int nodeSize = node.getBounds().width() * node.getBounds().height();
            if (nodeSize < smallestSize)
            {
                smallestSize = nodeSize;
                smallestNode = node;
            }
        }

        return smallestNode;
    }

    /**
     * Adds matches in pre-order, parent before children; a node that misses the point or is
     * invisible is not added, but its children are still searched. Rect.contains counts the left
     * and top edges as inside and the right and bottom edges as outside.
     */
    public void collectNodesAt(@NotNull ArrayList<NodeInfo> nodes, final int x, final int y)
    {
        if (bounds.contains(x, y) && isVisible())
        {
            nodes.add(this);
        }

        for (NodeInfo child : children)
        {
            child.collectNodesAt(nodes, x, y);
        }
    }

    public boolean isFocusedOrSelected()
    {
        return (flags & 0x10) == 0x10 || (flags & 0x20) == 0x20;
    }

    @NotNull
    public ArrayList<NodeInfo> getChildren()
    {
        return children;
    }

    @NotNull
    public Rect getBounds()
    {
        return bounds;
    }

    /**
     * The text takes precedence over the content description even when the text is empty, because
     * only null falls through.
     */
    @Nullable
    public String getDisplayText()
    {
        return text != null ? text.toString() : contentDescription != null ? contentDescription.toString() : null;
    }

    @Override
    public String toString()
    {
        return "NodeInfo{" +
                ", rect=" + bounds +
                ", packageName=" + packageName +
                ", className=" + className +
                ", text=" + text +
                '}';
    }

    /**
     * Climbs from this node through its parents until one is clickable, and returns false once it
     * passes the root. The other three *Inherited methods do the same walk for their own flag.
     */
    public boolean isClickableInherited()
    {
        NodeInfo node = this;
        while (!node.isClickable())
        {
            node = node.getParent();
            if (node == null)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isLongClickableInherited()
    {
        NodeInfo node = this;
        while (!node.isLongClickable())
        {
            node = node.getParent();
            if (node == null)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isCheckableInherited()
    {
        NodeInfo node = this;
        while (!node.isCheckable())
        {
            node = node.getParent();
            if (node == null)
            {
                return false;
            }
        }

        return true;
    }

    public boolean isScrollableInherited()
    {
        NodeInfo node = this;
        while (!node.isScrollable())
        {
            node = node.getParent();
            if (node == null)
            {
                return false;
            }
        }

        return true;
    }
}
