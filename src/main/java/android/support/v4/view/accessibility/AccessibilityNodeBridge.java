package android.support.v4.view.accessibility;

import android.os.Bundle;

import java.util.List;

/**
 * The calls of a platform node provider, with platform objects passed as Object.
 */
interface AccessibilityNodeBridge {
    boolean performAction(int virtualDescendantId, int action, Bundle arguments);

    List findAccessibilityNodeInfosByText(String text, int virtualDescendantId);

    /**
     * Returns a platform node info as Object, or null when the wrapper has no child for that id.
     */
    Object getChild(int virtualDescendantId);
}
