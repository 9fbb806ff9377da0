package android.support.v4.view.accessibility;

/**
 * Creates the platform object that an AccessibilityNodeInfoWrapper wraps, in the form that the
 * running platform version has.
 */
interface NodeInfoImpl {
    /**
     * Returns null where the running platform has nothing to wrap.
     */
    Object createInfo(AccessibilityNodeInfoWrapper wrapper);
}
