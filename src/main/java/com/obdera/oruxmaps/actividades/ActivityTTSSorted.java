/*
 * loadItems copies all metrics and sorts them by their stored slot. The list base class then draws
 * each row through bindItem and reports drags to onItemMoved. Drags reorder items and checkbox
 * taps are recorded in checkStates, and the metric objects stay untouched until accept. Accept
 * writes both to the preference editor and onto the metrics; cancel or the home arrow drops them.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.DashboardMetric;
import unnamed.PreferenceStore;

/**
 * The spoken messages (settings "scr_msgs"), as ActivityDashControlSorted does for the dashboard:
 * the metrics of DashboardMetric.allMetrics() in the order they are spoken (slot), dragged to
 * reorder and each switched on or off. Edits stay in memory until accept (item id 2), which
 * stores each switch under the metric's ttsKey and its place under ttsKey + "_slot"
 * (AppPreferencesLoader.loadSpeechPreferences reads them; MetricSpeaker speaks them).
 */
public class ActivityTTSSorted extends ActivityGenericList {

    public List<DashboardMetric> items;
    /**
     * Holds only the switches the user touched. Untouched metrics keep their own enabled value and
     * are not written on accept.
     */
    public final HashMap<DashboardMetric, Boolean> checkStates = new HashMap<>();
    public boolean changed;

    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }

    @Override
    public String getTitleText() {
        return getString(R.string.tts_sort);
    }

    @Override
    public int getActivityLayoutId() {
        return R.layout.activity_generic_list3;
    }

    @Override
    public int getDragDirs() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN;
    }

    @Override
    public int getSwipeDirs() {
        return 0;
    }

    @Override
    public int countItems() {
        return items.size();
    }

    @Override
    public void removeItemAt(int pos) {
        // nothing to do
    }

    @Override
    public void onItemMoved(int fromPos, int toPos) {
        // Adjacent swaps carry the item to its new place and keep the others in order; e.g. moving
        // 0 to 2 in A,B,C gives B,A,C and then B,C,A.
        if (fromPos < toPos) {
            for (int i = fromPos; i < toPos; i++) Collections.swap(items, i, i + 1);
        } else {
            for (int i = fromPos; i > toPos; i--) Collections.swap(items, i, i - 1);
        }
        itemMoved(fromPos, toPos);
        changed = true;
    }

    @Override
    public void bindItem(int position, View view, ItemViewHolder vh) {
        DashboardMetric m = items.get(position);
        ((TextView) view.findViewById(R.id.text)).setText(m.titleRes);
        TextView desc = view.findViewById(R.id.desc);
        desc.setVisibility(m.summaryRes != 0 ? View.VISIBLE : View.GONE);
        if (m.summaryRes != 0) desc.setText(m.summaryRes);
        CheckBox cb = view.findViewById(R.id.cb_visible);
        // The listener is cleared before setChecked, so that reusing a row for another metric does
        // not record the new state against the previous row's metric.
        cb.setOnCheckedChangeListener(null);
        // A pending edit wins over the metric's stored enabled value.
        cb.setChecked(checkStates.containsKey(m) ? checkStates.get(m) : m.enabled);
        cb.setOnCheckedChangeListener((button, checked) -> {
            checkStates.put(m, checked);
            changed = true;
        });
    }

    @Override
    public void loadItems(Bundle savedInstanceState) {
        items = new ArrayList<>(Arrays.asList(DashboardMetric.allMetrics()));
        // Sorted by saved slot; metrics with equal slots keep their allMetrics order, since
        // List.sort is stable.
        items.sort(Comparator.comparingInt(m -> m.slot));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.aceptar).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        if (i.getItemId() == 2) {
            SharedPreferences.Editor ed = PreferenceStore.getEditor(Aplicacion.instance.config.placeholder);
            for (Map.Entry<DashboardMetric, Boolean> e : checkStates.entrySet()) {
                ed.putBoolean(e.getKey().ttsKey, e.getValue());
                e.getKey().enabled = e.getValue();
            }
            // Every metric gets a slot equal to its current list place, so the saved slots run
            // 0..n-1 without gaps, even when nothing moved.
            for (int slot = 0; slot < items.size(); slot++) {
                ed.putInt(items.get(slot).ttsKey + "_slot", slot);
                items.get(slot).slot = slot;
            }
            ed.apply();
            setResult(Activity.RESULT_OK);
            finish();
            return true;
        } else if (i.getItemId() == 1 || i.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }
        // Other menu items are left unhandled here.
        return false;
    }
}
