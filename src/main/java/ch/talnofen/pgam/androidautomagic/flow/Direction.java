/*
 * Sides of a node box; a Connection stores one side where it leaves and one where it arrives.
 */
package ch.talnofen.pgam.androidautomagic.flow;

public enum Direction {
    NORTH, SOUTH, WEST, EAST
}
