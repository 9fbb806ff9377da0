/*
 * Callbacks that tell a listener a single node or a whole Flow has changed.
 */
package ch.talnofen.pgam.androidautomagic.flow;

import org.jetbrains.annotations.NotNull;

public interface NodeListener {
    void onNodeChanged(@NotNull Node node);

    void onFlowChanged(@NotNull Flow flow);
}
