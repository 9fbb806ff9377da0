/*
 * Negative-button handler for the icon picker that does nothing itself; the alert dialog closes on
 * its own after the press.
 */
package ch.talnofen.pgam.androidautomagic.trigger;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {
  final IconLoadTask outer;

  CancelClickListener(IconLoadTask iconLoadTask) {
    outer = iconLoadTask;
  }

  @Override
  public void onClick(final DialogInterface dialog, final int which) {
  }
}
