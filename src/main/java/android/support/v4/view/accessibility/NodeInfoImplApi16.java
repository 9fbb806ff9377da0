/*
 * Gives each wrapper a platform AccessibilityNodeProvider whose three callbacks pass through an
 * AccessibilityNodeBridge to a WrapperBridge, which holds this impl and the wrapper. Platform
 * objects cross the bridge as Object and are cast back to their platform types here.
 */
package android.support.v4.view.accessibility;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.List;

/**
 * From Jelly Bean on, a wrapper wraps a platform node provider that hands its calls to the
 * wrapper.
 */
class NodeInfoImplApi16 implements NodeInfoImpl {
    @Override
    public Object createInfo(AccessibilityNodeInfoWrapper wrapper) {
        return new ProviderBridge(new WrapperBridge(this, wrapper));
    }

    static final class ProviderBridge extends AccessibilityNodeProvider {
        private final AccessibilityNodeBridge bridge;

        ProviderBridge(AccessibilityNodeBridge bridge) {
            this.bridge = bridge;
        }

        @Override
        public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
            // The bridge must return an AccessibilityNodeInfo or null here. Any other object fails
            // this cast with ClassCastException.
            return (AccessibilityNodeInfo) bridge.getChild(virtualViewId);
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text, int virtualViewId) {
            // The unchecked cast assumes the list holds only AccessibilityNodeInfo. A wrong
            // element type shows up only later, when an element is read.
            return (List<AccessibilityNodeInfo>) bridge.findAccessibilityNodeInfosByText(text, virtualViewId);
        }

        @Override
        public boolean performAction(int virtualViewId, int action, Bundle arguments) {
            return bridge.performAction(virtualViewId, action, arguments);
        }
    }
}
