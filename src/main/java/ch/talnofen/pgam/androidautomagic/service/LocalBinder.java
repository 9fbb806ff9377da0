/*
 * A Binder that hands the ActionManagerService object itself to clients that bind from within the
 * same process.
 */
package ch.talnofen.pgam.androidautomagic.service;

import android.os.Binder;

import org.jetbrains.annotations.NotNull;

public class LocalBinder extends Binder {

  final ActionManagerService service;

  public LocalBinder(ActionManagerService service) {
    this.service = service;
  }

  @NotNull
  public ActionManagerService getService() {
    return service;
  }

}
