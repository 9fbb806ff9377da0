package android.support.v4.view.accessibility;

/**
 * Holds a platform accessibility node info object.
 */
public class NodeInfoRecord {
    /**
     * getInfo returns exactly this object, and WrapperBridge unwraps records to it.
     */
    private final Object info;

    public NodeInfoRecord(Object info) {
        this.info = info;
    }

    public Object getInfo() {
        return info;
    }
}
