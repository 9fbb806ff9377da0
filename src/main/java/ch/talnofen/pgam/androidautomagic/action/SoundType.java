/*
 * Kinds of sound to play; their order is the sound spinner's item order.
 */
package ch.talnofen.pgam.androidautomagic.action;

public enum SoundType {
    ALARM,
    NOTIFICATION,
    RINGTONE
}
