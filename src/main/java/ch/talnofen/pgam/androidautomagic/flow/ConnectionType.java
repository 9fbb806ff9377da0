/*
 * The three kinds a Connection can carry; AbstractNode.getLinksOfType selects a node's links by
 * this value.
 */
package ch.talnofen.pgam.androidautomagic.flow;

public enum ConnectionType {
    NORMAL, TRUE, FALSE
}
