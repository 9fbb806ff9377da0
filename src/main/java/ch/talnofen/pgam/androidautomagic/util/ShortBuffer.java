/*
 * Holds a short array of the given capacity, allocated at construction, plus a threshold; callers
 * use data and threshold directly, while position and finished start at 0 and false.
 */
package ch.talnofen.pgam.androidautomagic.util;

/**
 * A buffer for short values
 */
public class ShortBuffer {
    private int capacity;

    public short[] data;

    public int threshold;

    private int position;

    private boolean finished;
    
    public ShortBuffer(int capacity, int threshold) {
        this.capacity = capacity;
        this.threshold = threshold;
        this.data = new short[capacity];
        this.position = 0;
        this.finished = false;
    }
    
    public int getCapacity() {
        return capacity;
    }

    public boolean isFinished() {
        return finished;
    }
}
