/*
 * Holds a platform accessibility node-info object, either passed in by the caller or created
 * through a shared implementation that is picked once, when the class loads, from the SDK level.
 * The child lookup, action and text search methods return null or false by default.
 */
package android.support.v4.view.accessibility;

import android.os.Build;
import android.os.Bundle;

import java.util.List;

/**
 * Wraps an accessibility node info object created by an implementation chosen by platform version.
 *
 */
@SuppressWarnings("UnusedDeclaration")
public class AccessibilityNodeInfoWrapper {
    private final Object info;

    private static NodeInfoImpl impl;
    
    static {
       // Jelly Bean (API 16) and later get the API 16 implementation and older platforms get the
       // base one. The choice is stored in a static field, so every instance uses the same
       // implementation.
       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
           impl = new NodeInfoImplApi16();
       } else {
           impl = new NodeInfoImplBase();
       }
    }
    
    public AccessibilityNodeInfoWrapper() {
       // The implementation is given this wrapper when it creates the underlying object.
       info = impl.createInfo(this);
    }
    
    public AccessibilityNodeInfoWrapper(Object info) {
        this.info = info;
    }
    
    public Object getInfo() {
        return info;
    }
    
    public NodeInfoRecord getChild(int i) {
        return null;
    }
    
    public boolean performAction(int virtualDescendantId, int action, Bundle arguments) {
        return false;
    }
    
    public List findAccessibilityNodeInfosByText(String text, int virtualDescendantId) {
        return null;
    }
}
