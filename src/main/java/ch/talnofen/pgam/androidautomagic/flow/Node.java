/*
 * Contract every flow node meets: a box for drawing, a flow id and a sequence number, a label
 * built with an Android Context, and the list of outgoing Connections, with calls to add a link
 * and to drop links pointing to a given node.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public interface Node {

    @NotNull
    RectF getBounds();

    long getFlowId();

    @NotNull
    String getLabel(@NotNull Context context);

    boolean addLink(@NotNull Connection connection);

    boolean removeLinksTo(@NotNull Node node);

    long getSequence();

    @NotNull
    ArrayList getLinks();
}
