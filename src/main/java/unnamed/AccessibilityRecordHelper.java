/*
 * Static pass-through helpers that set an AccessibilityRecord's source view with a virtual
 * descendant id and its maximum horizontal and vertical scroll values, each by a single call on
 * the record.
 */
package unnamed;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public abstract class AccessibilityRecordHelper {
   public static void setSource(AccessibilityRecord record, View source, int virtualDescendantId) {
      record.setSource(source, virtualDescendantId);
   }

   public static void setMaxScrollX(AccessibilityRecord record, int maxScrollX) {
      record.setMaxScrollX(maxScrollX);
   }

   public static void setMaxScrollY(AccessibilityRecord record, int maxScrollY) {
      record.setMaxScrollY(maxScrollY);
   }

}
