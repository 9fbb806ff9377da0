package ch.talnofen.pgam.androidautomagic.util;

/**
 * Tool for indicating that a cancellation has been requested and an operation should stop.
 */
public interface CancelCheck {

   /**
    * An implementation that returns {@code false} all the time.
    */
   CancelCheck NEVER_CANCELLED = new NeverCancelled();

   /**
    * Polled between units of work; returning true asks the operation to stop early.
    */
   boolean isCancelled();
}
