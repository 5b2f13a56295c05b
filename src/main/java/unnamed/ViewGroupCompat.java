/*
 * Static wrappers that forward straight to ViewGroup methods, routed through the nested Api21Impl
 * class.
 */
package unnamed;

import android.view.ViewGroup;

/**
 * Helpers for accessing features in {@link ViewGroup}.
 */
public abstract class ViewGroupCompat {

    public static boolean isTransitionGroup(ViewGroup group) {
        // No API level check is made, so these calls need a device at API 21 or later; a null
        // group throws NullPointerException.
        return Api21Impl.isTransitionGroup(group);
    }

    public abstract static class Api21Impl {

        public static boolean isTransitionGroup(ViewGroup group) {
            return group.isTransitionGroup();
        }

        public static void setTransitionGroup(ViewGroup group, boolean isTransitionGroup) {
            group.setTransitionGroup(isTransitionGroup);
        }

        public static int getNestedScrollAxes(ViewGroup group) {
            return group.getNestedScrollAxes();
        }
    }
}
