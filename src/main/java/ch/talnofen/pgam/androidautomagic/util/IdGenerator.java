/*
 * Hands out increasing int ids from one shared instance, starting at 1. nextId is synchronized, so
 * two concurrent callers cannot read the same counter value.
 */
package ch.talnofen.pgam.androidautomagic.util;

public class IdGenerator
{
    public static final IdGenerator INSTANCE = new IdGenerator();

    private int counter = 1;

    private IdGenerator()
    {
    }

    public synchronized int nextId()
    {
        return counter++;
    }

}
