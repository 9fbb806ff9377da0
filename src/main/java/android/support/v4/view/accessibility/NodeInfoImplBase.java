package android.support.v4.view.accessibility;

/**
 * Before Jelly Bean the platform has no node provider, so a wrapper wraps nothing.
 */
class NodeInfoImplBase implements NodeInfoImpl {
    @Override
    public Object createInfo(AccessibilityNodeInfoWrapper wrapper) {
        // Callers get null here and have to cope with having no provider.
        return null;
    }
}
