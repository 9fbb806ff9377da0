/*
 * Adapts AccessibilityNodeBridge calls to an AccessibilityNodeInfoWrapper. Each call is forwarded
 * to the wrapper, and any NodeInfoRecord results are unwrapped to their getInfo() objects before
 * they are returned.
 */
package android.support.v4.view.accessibility;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

class WrapperBridge
   implements AccessibilityNodeBridge
{
   WrapperBridge(final NodeInfoImplApi16 owner, final AccessibilityNodeInfoWrapper wrapper)
   {
      this.owner = owner;
      this.wrapper = wrapper;
   }

   @Override
   public boolean performAction(int virtualDescendantId, int action, Bundle arguments) {
         return wrapper.performAction(virtualDescendantId, action, arguments);
      }

   @Override
   @SuppressWarnings("unchecked")
   public List findAccessibilityNodeInfosByText(String text, int virtualDescendantId) {
         // A null list from findAccessibilityNodeInfosByText is passed on as null.
         List list = wrapper.findAccessibilityNodeInfosByText(text, virtualDescendantId);
         if (list == null) {
               return null;
            }
         // Builds a new list holding each record's underlying object, in the same order. Every
         // element must be a NodeInfoRecord, or the cast throws ClassCastException.
         List result = new ArrayList();
         int size = list.size();
         for (int i = 0; i < size; i++) {
               result.add(((NodeInfoRecord)list.get(i)).getInfo());
            }

         return result;
      }

   @Override
   public Object getChild(int virtualDescendantId) {
         NodeInfoRecord record = wrapper.getChild(virtualDescendantId);
         // A missing child record becomes null rather than throwing a NullPointerException.
         return record == null ? null : record.getInfo();
      }

   final NodeInfoImplApi16 owner;
   final AccessibilityNodeInfoWrapper wrapper;
}
