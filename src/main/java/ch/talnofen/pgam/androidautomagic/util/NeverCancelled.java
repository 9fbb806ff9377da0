/*
 * Backs CancelCheck.NEVER_CANCELLED; isCancelled always answers false.
 */
package ch.talnofen.pgam.androidautomagic.util;

final class NeverCancelled implements CancelCheck {

    @Override
    public boolean isCancelled() {
      return false;
    }
}
