/*
 * Callbacks that observers of ActionManagerService implement to learn when the service attaches,
 * when flows are added, removed, changed, renamed or loaded, and when triggers, actions,
 * conditions or flow groups change.
 */
package ch.talnofen.pgam.androidautomagic.service;

import ch.talnofen.pgam.androidautomagic.flow.Flow;

import org.jetbrains.annotations.NotNull;

public interface ActionManagerListener {

  void onServiceAttached(@NotNull ActionManagerService actionManagerService);

  void onFlowAdded(@NotNull Flow flow);

  void onFlowRemoved(@NotNull Flow flow);

  void onFlowChanged(@NotNull Flow flow);

  void onFlowRenamed(@NotNull Flow flow);

  void onTriggersChanged();

  void onActionsChanged();

  void onConditionsChanged();

  void onFlowsLoaded();

  void onFlowGroupsChanged();

}
