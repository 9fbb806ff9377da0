package ch.talnofen.pgam.androidautomagic.util.annotation;

/**
 * The kind of support hint an editor shows for a component marked with {@link SupportHint}.
 */
public enum SupportHintType {
    /**
     * Works through an unofficial interface that may change.
     */
    UNOFFICIAL,
    /**
     * Needs a rooted device.
     */
    ROOT
}
