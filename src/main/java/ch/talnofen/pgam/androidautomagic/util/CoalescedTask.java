/*
 * Marks a Runnable as the kind TaskCoalescer.submit accepts; it adds no behaviour.
 */
package ch.talnofen.pgam.androidautomagic.util;

public abstract class CoalescedTask implements Runnable {
    protected CoalescedTask() {
    }
}
