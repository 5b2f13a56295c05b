/*
 * Replaces a RecyclerView's per-item accessibility delegate. Each row's node info is first filled
 * by the stock item delegate and then handed to the Preference shown at that row. The stock
 * delegate is captured once in the constructor and used for both node info and actions.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerViewAccessibilityDelegate;

public class PreferenceRecyclerHelper extends RecyclerViewAccessibilityDelegate {
    public final AccessibilityDelegateCompat defaultDelegate;
    public final RecyclerView recyclerView;
    public final AccessibilityDelegateCompat preferenceDelegate =
            new AccessibilityDelegateCompat() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfoCompat info) {
                    // Runs first, so the Preference receives info the stock delegate has already
                    // filled.
                    defaultDelegate.onInitializeAccessibilityNodeInfo(host, info);

                    int position = recyclerView.getChildAdapterPosition(host);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows from any other adapter keep only the stock info; the position found
                    // above is used only after this check.
                    if (!(adapter instanceof PreferenceGroupAdapter)) {
                        return;
                    }

                    Preference preference = ((PreferenceGroupAdapter) adapter).getItem(position);
                    // A null item leaves the stock info as it is.
                    if (preference == null) {
                        return;
                    }

                    preference.onInitializeAccessibilityNodeInfo(info);
                }

                @Override
                public boolean performAccessibilityAction(View view, int action, Bundle args) {
                    return defaultDelegate.performAccessibilityAction(view, action, args);
                }
            };

    public PreferenceRecyclerHelper(RecyclerView recyclerView) {
        super(recyclerView);
        // super is named explicitly to skip the override below; calling getItemDelegate() here
        // would return preferenceDelegate, which would then forward to itself.
        defaultDelegate = super.getItemDelegate();
        this.recyclerView = recyclerView;
    }

    @Override
    public AccessibilityDelegateCompat getItemDelegate() {
        return preferenceDelegate;
    }
}
