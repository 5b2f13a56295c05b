/*
 * Captures each view's visibility and screen center into transition values, and reads them back
 * for subclasses, which supply the start-delay calculation. captureValues prefers a visibility
 * already stored by a Visibility transition over the view's own. It offsets the on-screen location
 * by the translation and half the view's size. The getters return GONE or -1 when the values or
 * their entries are absent.
 */
package unnamed;

import androidx.transition.TransitionPropagation;
import androidx.transition.TransitionValues;

import android.view.View;

public abstract class VisibilityPropagation extends TransitionPropagation {
    private static final String PROPNAME_VISIBILITY = "android:visibilityPropagation:visibility";
    private static final String PROPNAME_VIEW_CENTER = "android:visibilityPropagation:center";
    public static final String[] VISIBILITY_PROPAGATION_VALUES = {PROPNAME_VISIBILITY, PROPNAME_VIEW_CENTER};

    public static int getViewCoordinate(TransitionValues values, int index) {
        if (values == null) {
            return -1;
        }
        // Index 0 reads x and index 1 reads y; once a center is stored, any other index throws.
        int[] coordinates = (int[]) values.values.get(PROPNAME_VIEW_CENTER);
        return coordinates == null ? -1 : coordinates[index];
    }

    @Override
    public void captureValues(TransitionValues transitionValues) {
        View view = transitionValues.view;
        // Visibility recorded by a Visibility transition, if any
        Integer visibility = (Integer) transitionValues.values.get("android:visibility:visibility");
        if (visibility == null) {
            visibility = view.getVisibility();
        }

        transitionValues.values.put(PROPNAME_VISIBILITY, visibility);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Example: screen x 100, translationX 4.6 and width 51 give 100 + 5 + 25 = 130, because
        // the translation is rounded and the half width uses integer division.
        location[0] = location[0] + Math.round(view.getTranslationX());
        location[0] = location[0] + (view.getWidth() / 2);
        location[1] = location[1] + Math.round(view.getTranslationY());
        location[1] = location[1] + (view.getHeight() / 2);
        transitionValues.values.put(PROPNAME_VIEW_CENTER, location);
    }

    @Override
    public String[] getPropagationProperties() {
        return VISIBILITY_PROPAGATION_VALUES;
    }

    public int getViewVisibility(TransitionValues values) {
        if (values == null) {
            return View.GONE;
        }
        Integer visibility = (Integer) values.values.get(PROPNAME_VISIBILITY);
        return visibility == null ? View.GONE : visibility;
    }

    public int getViewX(TransitionValues values) {
        return getViewCoordinate(values, 0);
    }

    public int getViewY(TransitionValues values) {
        return getViewCoordinate(values, 1);
    }
}
