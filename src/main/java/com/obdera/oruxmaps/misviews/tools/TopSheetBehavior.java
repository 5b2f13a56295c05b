package com.obdera.oruxmaps.misviews.tools;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A sheet that hangs from the top of the screen: expanded it shows all its content, collapsed
 * only its peek height, hidden nothing. The states use the numbers of the bottom sheet: 3
 * expanded, 4 collapsed, 5 hidden. One behaviour per view while a caller holds it.
 */
public class TopSheetBehavior {
    public static final int STATE_EXPANDED = 3;
    public static final int STATE_COLLAPSED = 4;
    public static final int STATE_HIDDEN = 5;

    public final View sheet;
    public int peekHeight;
    public int state = STATE_EXPANDED;

    public TopSheetBehavior(View sheet) {
        this.sheet = sheet;
    }

    // The value is weak too: a behaviour holds its sheet, so a strong value would keep the key.
    private static final Map<View, WeakReference<TopSheetBehavior>> BEHAVIORS = new WeakHashMap<>();

    public static synchronized TopSheetBehavior from(View view) {
        WeakReference<TopSheetBehavior> ref = BEHAVIORS.get(view);
        TopSheetBehavior behavior = ref != null ? ref.get() : null;
        if (behavior == null) {
            behavior = new TopSheetBehavior(view);
            BEHAVIORS.put(view, new WeakReference<>(behavior));
        }
        return behavior;
    }

    public void setPeekHeight(int peekHeight) {
        this.peekHeight = peekHeight;
        if (state == STATE_COLLAPSED) apply();
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
        apply();
    }

    private void apply() {
        ViewGroup.LayoutParams lp = sheet.getLayoutParams();
        sheet.setVisibility(state == STATE_HIDDEN ? View.GONE : View.VISIBLE);
        if (lp == null) return;
        lp.height = state == STATE_COLLAPSED ? peekHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
        sheet.setLayoutParams(lp);
    }
}
