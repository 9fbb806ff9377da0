/*
 * Receives the previous and the new foreground task snapshot from the service. Either snapshot may
 * be null.
 */
package ch.talnofen.pgam.androidautomagic.service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RunningTaskListener {

  void onRunningTaskChanged(@NotNull ActionManagerService actionManagerService, @Nullable RunningTask oldRunningTask, @Nullable RunningTask runningTask);
}
