/*
 * Groups integer style resource ids for compatibility notification text and widgets as static
 * constants.
 */
package unnamed;

/**
 * Ids de recursos de estilos de compatibilidad.
 */
public abstract class CompatStyleIds {

   public static final int TextAppearance_Compat_Notification = 2131952169;
   public static final int TextAppearance_Compat_Notification_Info = 2131952170;
   public static final int TextAppearance_Compat_Notification_Line2 = 2131952171;
   public static final int TextAppearance_Compat_Notification_Time = 2131952172;
   public static final int TextAppearance_Compat_Notification_Title = 2131952173;
   public static final int Widget_Compat_NotificationActionContainer = 2131952535;
   public static final int Widget_Compat_NotificationActionText = 2131952536;
   /**
    * Declared blank and assigned in the static initializer, so unlike the fields above it is not a
    * compile-time constant and is read at run time rather than inlined into callers.
    */
   public static final int Widget_Support_CoordinatorLayout;

   static {
      Widget_Support_CoordinatorLayout = 2131952846;
   }
}
