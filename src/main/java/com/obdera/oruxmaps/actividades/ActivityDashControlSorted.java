/*
 * Lets the user reorder dashboard data fields by dragging, toggle each field's visibility
 * checkbox, give each field its own background color, and change the dashboard's theme and default
 * colors through DashSortFragment. Edits are kept only in memory: in the order of items, in
 * checkStates, in colors and in the theme fields, with changed recording that something was
 * edited. Nothing is written until menu item 2 stores the preferences and passes colors and order
 * to AppFonts. Back and home leave at once only when changed is false; otherwise they show a toast
 * and stay. countItems and bindItem read items, which loadItems fills.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.AppFonts;
import unnamed.BaseDialogFragment;
import unnamed.BuildFlags;
import unnamed.CollectionUtils;
import unnamed.DataRegistry.DataKeys;
import unnamed.DrawableUtils;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.ThemedContext;
import unnamed.ViewUnbinder;

public class ActivityDashControlSorted extends ActivityGenericList {
    /**
     * When true, defaultColor follows the config colors; when false, it uses custDash. Persisted
     * as app_theme_dash.
     */
    public boolean themeDash;
    /**
     * Custom background color, loaded from cust_dash with config.endColor as its fallback, and
     * changed by the dialog's color selector.
     */
    public int custDash;
    /**
     * Text and icon tint for every row; read from config.zIndex and written back to it on accept.
     */
    public int dashColor;
    public boolean btChecked;
    public boolean actChecked;
    /**
     * Color shown in the dialog's swatch; reset to custDash each time the dialog view is built.
     */
    public int currentColor;

    /**
     * List order is the display order saved by AppFonts.saveOrder.
     */
    public List<DataKeys> items;
    /**
     * Keyed by DataKeys.key and holding only checkboxes toggled in this session; keys without an
     * entry fall back to the stored preference in bindItem.
     */
    public final HashMap<String,Boolean> checkStates = new HashMap<>();
    /**
     * Per-field background override; a missing entry or a null value means the row uses
     * defaultColor.
     */
    public final HashMap<DataKeys,Integer> colors = new HashMap<>();
    public int defaultColor;
    public boolean changed;


    @Override
    public int getItemLayoutId() {
        return R.layout.dash_item_row_dragable;
    }


    @Override
    public String getTitleText() {
        return getString(R.string.dash_sort2);
    }

    @Override
    public int getActivityLayoutId() {
        return R.layout.activity_generic_list3;
    }

    /**
     * Horizontal drags are allowed only when the grid has more than one column. For example, one
     * column gives UP|DOWN and two columns give all four directions.
     */
    @Override
    public int getDragDirs() {
        int ret = 0;
        if (getGridColumnCount()>1) ret |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        return ret | ItemTouchHelper.UP | ItemTouchHelper.DOWN;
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
        // Adjacent swaps shift every item in between by one place. For example, moving from 1 to 3
        // in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B], whereas a single swap(1,3) would give
        // [A,D,C,B].
        if (fromPos<toPos) {
            for (int i=fromPos;i<toPos;i++) Collections.swap(items,i,i+1);
        }
        else {
            for (int i=fromPos;i>toPos;i--) Collections.swap(items,i,i-1);
        }
        // The move is passed on only after items already holds the new order.
        itemMoved(fromPos,toPos);
        changed = true;
    }

    @Override
    public void bindItem(int position, View view, ItemViewHolder vh) {
        @SuppressWarnings("UnnecessaryLocalVariable") final View vgen = view;
        SharedPreferences prefs = PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder);
        View v = vgen.findViewById(R.id.base_view);
        final TextView tv = vgen.findViewById(R.id.text);
        final TextView td = vgen.findViewById(R.id.desc);
        CheckBox cb = vgen.findViewById(R.id.cb_visible);
        DataKeys f = items.get(position);
        // Null when the field has no color of its own.
        final Integer bg = colors.get(f);
        vgen.setTag(f);
        // The picker opens on the row's current color, which may be null.
        vgen.setOnClickListener(v1 -> pickColor(vgen,colors.get(f),f,tv,td,v1));
        Drawable img;
        // Latitude and longitude use their own drawables instead of f.iconRes.
        if (f==DataKeys.NULO.COORDENADAS_LAT) img = DrawableUtils.getTintedDrawable(R.drawable.dash_lat,dashColor);
        else if (f==DataKeys.NULO.COORDENADAS_LON) img = DrawableUtils.getTintedDrawable(R.drawable.dash_lon,dashColor);
        else img = DrawableUtils.getTintedDrawable(f.iconRes,dashColor);
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null,null,null);
        tv.setText(f.label);
        tv.setTextColor(dashColor);
        tv.setBackgroundColor(bg != null ? bg : defaultColor);
        // A descRes of 0 means there is no description, so the second line is hidden.
        if (f.descRes!=0) {
            td.setVisibility(View.VISIBLE);
            td.setText(f.descRes);
        } else td.setVisibility(View.GONE);
        td.setTextColor(dashColor);
        td.setBackgroundColor(bg != null ? bg : defaultColor);

        // The listener is detached before setChecked. Otherwise, when a recycled row is rebound,
        // checkListener would fire with the previous row's tag still set, storing this state under
        // the wrong key and setting changed.
        cb.setOnCheckedChangeListener(null);
        // A state toggled in this session takes precedence over the stored preference.
        if (checkStates.containsKey(f.key)) {
            cb.setChecked(checkStates.get(f.key));
        } else {
            cb.setChecked(prefs.getBoolean(f.key, f.defaultValue));
        }

        cb.setTag(f.key);
        cb.setOnCheckedChangeListener(checkListener);
    }

    /**
     * The callback keeps tv and td so it can repaint this row directly; bg may be null when the
     * field has no color of its own.
     */
    public final void pickColor(final View item, Integer bg, final DataKeys f, final TextView tv, final TextView td, final View v) {
        com.att.preference.colorpicker.a cds  = new com.att.preference.colorpicker.a();
        cds.k(item.getContext(), bg, new ColorPickCallback(f, tv, td), true);
    }

    @Override
    public void loadItems(Bundle savedInstanceState) {
        Toolbar mToolbar = this.findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_navigation_menu, aplicacion.config.fillColor));
        // The navigation icon opens the sort dialog instead of navigating up.
        mToolbar.setNavigationOnClickListener(this::showSortDialog);
        SharedPreferences prefs = PreferenceStore.getPreferences(aplicacion.config.placeholder);
        themeDash = prefs.getBoolean("app_theme_dash",true);
        custDash = prefs.getInt("cust_dash",aplicacion.config.endColor);
        dashColor = aplicacion.config.zIndex;
        btChecked = prefs.getBoolean("cust_dash_bt",true);
        actChecked = prefs.getBoolean("cust_dash_act",false);
        // Same rule as updateDefaultColor: with the theme on, use fillColor when reversed and
        // endColor otherwise; with the theme off, use custDash.
        defaultColor = themeDash? aplicacion.config.reversed?aplicacion.config.fillColor:aplicacion.config.endColor:custDash;
        items = new ArrayList<>();
        items.addAll(Arrays.asList(AppFonts.getItems()));
        // remove drops only the first occurrence of NULO.
        items.remove(DataKeys.NULO.NULO);
        // these fields are not offered when the build has reduced features
        if (BuildFlags.reducedFeatures) {
            final List<DataKeys> fxd = CollectionUtils.listOf(new DataKeys[]{DataKeys.NULO.FINEZA_FINAL, DataKeys.NULO.FINEZA_SIGUIENTE,
                    DataKeys.NULO.ALTURA_TERMICA, DataKeys.NULO.FINEZA, DataKeys.NULO.VELOCIDAD_MEDIA_VERTICAL,
                    DataKeys.NULO.TPMS_P1, DataKeys.NULO.VELOCIDAD_VERTICAL, DataKeys.NULO.TPMS_T4,
                    DataKeys.NULO.TPMS_T3, DataKeys.NULO.TPMS_T2, DataKeys.NULO.TPMS_T1, DataKeys.NULO.TPMS_P4,
                    DataKeys.NULO.TPMS_P3, DataKeys.NULO.TPMS_P2, DataKeys.NULO.HDM, DataKeys.NULO.TWA,
                    DataKeys.NULO.TWS, DataKeys.NULO.AWA, DataKeys.NULO.AWS, DataKeys.NULO.DBT,
                    DataKeys.NULO.DBS, DataKeys.NULO.ESCALATOR_DISTANCIA_PENDIENTE, DataKeys.NULO.ESCALATOR_DISTANCIA_TRAMO,
                    DataKeys.NULO.ESCALATOR_PENDIENTE_MEDIA_TRAMO, DataKeys.NULO.ESCALATOR_INC_ALT_PENDIENTE,
                    DataKeys.NULO.ESCALATOR_PENDIENTE_ACTUAL, DataKeys.NULO.HUMEDAD_RELATIVA_BT,
                    DataKeys.NULO.TEMPERATURA_BT, DataKeys.NULO.BATERIA_BT, DataKeys.NULO.BAROMETRO_BT,
                    DataKeys.NULO.CYCLEPOWER, DataKeys.NULO.CYCLETORQUE, DataKeys.NULO.CYCLEMAX_FORCE,
                    DataKeys.NULO.CYCLEMIN_FORCE, DataKeys.NULO.CYCLEMAX_TORQUE, DataKeys.NULO.CYCLEMIN_TORQUE,
                    DataKeys.NULO.CYCLEACCUM_ENERGY, DataKeys.NULO.CYCLEPOWER_T1, DataKeys.NULO.CYCLEPOWER_T2});
            // removeAll drops every occurrence of each listed key.
            items.removeAll(fxd);
        }
        colors.putAll(AppFonts.getColors());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids are 3 for help, 1 for cancel and 2 for accept, matching the cases in
        // handleActionItem.
        menu.add(0, 3, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda,aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 1, 0,R.string.cancel).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko,aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0,R.string.aceptar).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok,aplicacion.config.fillColor)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        return this.handleActionItem(i.getItemId());
    }

    public boolean handleActionItem(int itemId) {
        switch (itemId) {
            case android.R.id.home:
                // With unsaved edits, only a toast is shown and the activity stays open, so cancel
                // or accept must be chosen explicitly.
                if (changed) safeToast(R.string.changes_confirm, 4);
                else
                {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
            case 3:
                MessageDialog.newInstance(R.string.qa_orux_help, R.string.dash_info,false).showDialog(getSupportFragmentManager(),"info",true);
                break;
            case 1:
                // Cancel writes nothing; the in-memory edits are dropped when the activity
                // finishes.
                setResult(Activity.RESULT_CANCELED);
                safeToast(R.string.unsucc_saved, 4);
                finish();
                break;
            case 2:
                SharedPreferences.Editor ed = PreferenceStore.getEditor(Aplicacion.instance.config.placeholder);
                ed.putInt("cust_dash", custDash);
                // Stored as a decimal string of a 24-bit color. With the theme on, it depends only
                // on reversed; otherwise the alpha byte is masked off, so 0xFF123456 becomes
                // 0x123456.
                ed.putString("dashboard_colordash4", String.valueOf(themeDash ? Aplicacion.instance.config.reversed ? 0x220713 : 0xE7E2E2 : dashColor & 0xFFFFFF)).putBoolean("app_theme_dash", themeDash);
                ed.putBoolean("cust_dash_bt", btChecked);
                ed.putBoolean("cust_dash_act", actChecked);
                // The running config gets the new tint directly, in addition to the stored
                // preference.
                aplicacion.config.zIndex = dashColor;
                // Only checkboxes toggled in this session are written; the rest keep their stored
                // values.
                for (Map.Entry<String, Boolean> e : checkStates.entrySet())
                {
                    ed.putBoolean(e.getKey(), e.getValue());
                }
                ed.apply();

                AppFonts.saveColors(colors);
                AppFonts.saveOrder(items);
                AppFonts.applyChanges();
                setResult(Activity.RESULT_OK);
                if (changed) {
                    safeToast(R.string.succ_saved, 4);
                }
                finish();
                break;
        }
        return false;
    }

    /**
     * Marks the screen as changed, picks the config color when theme is true and custom otherwise,
     * then calls refreshList so the rows are redrawn with the new defaultColor.
     */
    public void updateDefaultColor(boolean theme, boolean darkTxt,int custom) {
        changed = true;
        int def;
        if (theme) def = aplicacion.config.reversed?aplicacion.config.fillColor:aplicacion.config.endColor;
        else def = custom;
        defaultColor = def;
        refreshList();
    }

    /**
     * Each listener in this dialog fetches the host through getActivity and returns early when it
     * is null, then writes straight into the activity's fields.
     */
    public static class DashSortFragment extends BaseDialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflated with a ThemedContext built from the application and config.pivotX, not from
            // the dialog's own context.
            LayoutInflater nlf = LayoutInflater.from(new ThemedContext(Aplicacion.instance,Aplicacion.instance.config.pivotX));
            View v = nlf.inflate(R.layout.botones_dash_sort,container,false);
            final AppCompatCheckBox checkBox = v.findViewById(R.id.cb_tipo);
            final AppCompatCheckBox checkBox2 = v.findViewById(R.id.cb_dark_txt);
            final AppCompatCheckBox cbact = v.findViewById(R.id.cb_action);
            final AppCompatCheckBox cbbt = v.findViewById(R.id.cb_botones);
            final View selCol =v.findViewById(R.id.bt_sel_col);
            final ImageView iv = v.findViewById(R.id.iv_bg);
            ActivityDashControlSorted activity = (ActivityDashControlSorted) getActivity();
            // Without a host activity, the view is returned unwired.
            if (activity==null) return v;
            // Every control except the theme checkbox is enabled only while the theme is off.
            checkBox2.setEnabled(!activity.themeDash);
            cbact.setEnabled(!activity.themeDash);
            cbbt.setEnabled(!activity.themeDash);
            selCol.setEnabled(!activity.themeDash);
            iv.setEnabled(!activity.themeDash);
            // Initial states are set before their listeners are attached, so filling the dialog
            // does not mark changes or overwrite dashColor.
            cbact.setChecked(activity.actChecked);
            cbbt.setChecked(activity.btChecked);
            checkBox.setChecked(activity.themeDash);
            checkBox.setOnCheckedChangeListener((compoundButton, b) -> forwardCheckedChange(checkBox2, selCol, iv, cbact, cbbt, compoundButton, b));
            // 0xFFE7E2E2 is the light text color
            checkBox2.setChecked(!activity.themeDash && activity.dashColor!=0xFFE7E2E2);
            cbact.setOnCheckedChangeListener((compoundButton, b) -> {
                ActivityDashControlSorted ac = (ActivityDashControlSorted) getActivity();
                if (ac==null) return;
                ac.actChecked = b;
                ac.changed = true;
            });
            cbbt.setOnCheckedChangeListener((compoundButton, b) -> {
                ActivityDashControlSorted ac = (ActivityDashControlSorted) getActivity();
                if (ac==null) return;
                ac.btChecked = b;
                ac.changed = true;
            });
             checkBox2.setOnCheckedChangeListener((compoundButton, b) -> {
                ActivityDashControlSorted ac = (ActivityDashControlSorted) getActivity();
                if (ac==null) return;
                // When the theme is turned on, forwardCheckedChange disables this box before
                // unchecking it, so this guard stops that programmatic change from altering
                // dashColor.
                if (checkBox2.isEnabled()) {
                    // For example, b true gives 0x220713 | 0xFF000000 = 0xFF220713, a fully opaque
                    // value.
                    ac.dashColor = b ? 0x220713 : 0xE7E2E2;
                    ac.dashColor |= 0xFF000000;
                    ac.updateDefaultColor(checkBox.isChecked(), b,ac.currentColor);
                }
            });

            selCol.setOnClickListener(v1 -> {
                ActivityDashControlSorted ac = (ActivityDashControlSorted) getActivity();
                if (ac==null) return;
                 com.att.preference.colorpicker.a cds  = new com.att.preference.colorpicker.a();
                // Starts from custDash, not currentColor.
                cds.k(ac, ac.custDash, new SortColorCallback(ac,iv,checkBox,checkBox2),true);
            });

            iv.setOnClickListener(v12 -> selCol.performClick());

            activity.currentColor = activity.custDash;
            iv.setImageDrawable(new ColorDrawable(activity.currentColor));

            return v;
        }
        /**
         * Turning the theme either on or off resets dashColor from config.reversed before the
         * other controls are updated.
         */
        public final void forwardCheckedChange(AppCompatCheckBox checkBox2, View selCol, ImageView iv, AppCompatCheckBox cbact, AppCompatCheckBox cbbt, CompoundButton compoundButton, boolean b) {
            ActivityDashControlSorted ac = (ActivityDashControlSorted) getActivity();
            if (ac==null) return;
            ac.themeDash = b;
            ac.dashColor = Aplicacion.instance.config.reversed?0x220713:0xE7E2E2;
            ac.dashColor |= 0xFF000000;
            checkBox2.setEnabled(!b);
            // After the reset, with the theme off, the box is checked exactly when dashColor is
            // not 0xFFE7E2E2, which is the case when reversed is true.
            checkBox2.setChecked(!b && ac.dashColor!=0xFFE7E2E2);
            selCol.setEnabled(!b);
            iv.setEnabled(!b);
            cbact.setEnabled(!b);
            cbbt.setEnabled(!b);
            ac.updateDefaultColor(b,checkBox2.isChecked(),ac.currentColor);
        }

        /**
         * Keeps a direct reference to the activity it was created with instead of calling
         * getActivity.
         */
        private static class SortColorCallback implements com.att.preference.colorpicker.a.a_2 {
            private final ActivityDashControlSorted ac;
            private final ImageView iv;
            private final AppCompatCheckBox checkBox;
            private final AppCompatCheckBox checkBox2;

            public SortColorCallback(ActivityDashControlSorted ac, ImageView iv, AppCompatCheckBox checkBox, AppCompatCheckBox checkBox2) {
                this.ac = ac;
                this.iv = iv;
                this.checkBox = checkBox;
                this.checkBox2 = checkBox2;
            }

            @Override
            public void a(int color) {
                // The color goes into both currentColor and custDash, so accepting saves it as
                // cust_dash.
                ac.currentColor = color;
                iv.setImageDrawable(new ColorDrawable(ac.currentColor));
                ac.custDash = ac.currentColor;
                ac.updateDefaultColor(checkBox.isChecked(), checkBox2.isChecked(),ac.currentColor);
            }

            @Override
            public void b() {
                // Resets to the same color the theme-based default would use, reversed giving
                // fillColor and otherwise endColor.
                ac.currentColor = Aplicacion.instance.config.reversed?Aplicacion.instance.config.fillColor: Aplicacion.instance.config.endColor;
                iv.setImageDrawable(new ColorDrawable(ac.currentColor));
                ac.custDash = ac.currentColor;
                ac.updateDefaultColor(checkBox.isChecked(), checkBox2.isChecked(), ac.currentColor);
            }

        }
    }

    public final void showSortDialog(View view) {
        DashSortFragment dialo = new DashSortFragment();
        dialo.show(getSupportFragmentManager(),"tag");
    }

    /**
     * The key comes from the tag that bindItem puts on each checkbox.
     */
    public final CompoundButton.OnCheckedChangeListener checkListener = (buttonView, isChecked) -> {
        changed = true;
        checkStates.put((String) buttonView.getTag(),isChecked);
    };

    @Override
    public void onDestroy() {
        // Views under the content root are unbound before the base class is destroyed.
        ViewUnbinder.unbind(findViewById(android.R.id.content));
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Same rule as home in handleActionItem: with unsaved edits the key is consumed and only a
        // toast appears.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (changed) safeToast(R.string.changes_confirm, 4);
            else
            {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Up navigation is turned off because loadItems gives the toolbar icon the job of opening
        // the sort dialog.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }


    /**
     * Inner class, so it writes into this activity's colors, changed and defaultColor.
     */
    private class ColorPickCallback implements com.att.preference.colorpicker.a.a_2 {
        final DataKeys key;
        final TextView label;
        final TextView desc;

        public ColorPickCallback(DataKeys f, TextView tv, TextView td) {
            key = f;
            label = tv;
            desc = td;
        }

        @Override
        public void a(int color) {
            // Both text views are repainted immediately instead of waiting for the row to be
            // rebound.
            colors.put(key, color);
            label.setBackgroundColor(color);
            desc.setBackgroundColor(color);
            changed = true;
        }

        @Override
        public void b() {
            // The key is kept with a null value, which bindItem treats like a missing entry and
            // paints with defaultColor.
            colors.put(key, null);
            label.setBackgroundColor(defaultColor);
            desc.setBackgroundColor(defaultColor);
            changed = true;

        }
    }
}
