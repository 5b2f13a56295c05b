/*
 * Wraps the content-change-type setter and getter of an AccessibilityEvent in static methods that
 * pass the value straight through to the event.
 */
package unnamed;

import android.view.accessibility.AccessibilityEvent;

public abstract class AccessibilityEventHelper {
   public static void setContentChangeTypes(AccessibilityEvent event, int contentChangeTypes) {
      event.setContentChangeTypes(contentChangeTypes);
   }

   public static int getContentChangeTypes(AccessibilityEvent event) {
      return event.getContentChangeTypes();
   }

}
