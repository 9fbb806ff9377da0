/*
 * A process-wide slot for the current ActionManagerService, reached through the static instance.
 */
package ch.talnofen.pgam.androidautomagic.service;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ActionManagerServiceHolder {

  @NotNull
  public static final ActionManagerServiceHolder instance = new ActionManagerServiceHolder();

  /**
   * Null until setService is called, and it may be set back to null, so callers of getService have
   * to check.
   */
  private ActionManagerService service;

  public ActionManagerService getService() {
    return service;
  }

  public void setService(@Nullable ActionManagerService service) {
    this.service = service;
  }

}
