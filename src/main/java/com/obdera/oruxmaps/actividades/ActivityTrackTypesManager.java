/*
 * Lists the user-defined track types, meaning those in ColorNames.getTrackTypes() with an id of
 * 100000 or above, and lets the user add or remove them. Each add or remove changes both
 * customTypes and the shared list at once and sets dirty. On pause, if anything changed, only the
 * custom entries are written to customtrktypes.txt in the data directory, and then
 * ColorNames.invalidate is called.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;

import unnamed.ColorNames;
import unnamed.ColorNames.TrackTypeEntry;
import unnamed.CustomDialog;
import unnamed.DrawableUtils;
import unnamed.TextUtil;

public class ActivityTrackTypesManager extends ActivityGenericList {

    /**
     * The custom entries shown in the list. The item position used by bindItem and removeItemAt is
     * the index into this list.
     */
    public final ArrayList customTypes = new ArrayList();
    /**
     * Set by any add or remove. It triggers the save in onPause and is not reset there, so each
     * later pause saves again.
     */
    public boolean dirty;


    private void showAddTypeDialog() {
        // Show dialog to create a new type
        View view = View.inflate(this, R.layout.et_name, null);
        final EditText et = (EditText) view.findViewById(R.id.et_value);
        et.setFilters(new InputFilter[]{TextUtil.createAlnumInputFilter()});
        ((TextInputLayout) view.findViewById(R.id.ti)).setHint(R.string.nombre);
        TextView intro = (TextView) view.findViewById(R.id.intro);
        intro.setVisibility(View.VISIBLE);
        intro.setText(R.string.new_trktype_name);
        new CustomDialog.Builder(this).setView(view).setTitle(R.string.add_type).setPositiveButton(R.string.ok, (d, b) -> addType(et, d, b)).setNegativeButton(R.string.cancel, null).create().show();
    }


    /**
     * Names that are empty after trimming are ignored. A name equal to any existing type, built-in
     * or custom, shows a toast and adds nothing.
     */
    public final void addType(EditText et, DialogInterface di, int which) {
        final String name = et.getText().toString().trim();

        if (!name.isEmpty()) {
            // Custom ids start at 100000, the threshold loadItems uses. The loop raises id
            // whenever it is not above an entry's id: with entries 100000 and 100001 listed in
            // that order, id goes 100000, 100001, 100002.
            int id = 100000;

            for (ColorNames.TrackTypeEntry entry : ColorNames.getTrackTypes()) {
                if (name.equals(entry.name)) {
                    safeToast(R.string.alr_exists_t, 3);
                    return;
                }
                if (id <= entry.id) id++;
            }


            dirty = true;

            TrackTypeEntry added = new ColorNames.TrackTypeEntry(id, name, 0);
            customTypes.add(added);
            // the next name and id are checked against this one too
            ColorNames.getTrackTypes().add(added);
            refreshList();

        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        m.add(Menu.NONE, 1, Menu.NONE, null).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_mas, aplicacion.config.iconTint)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        customTypes.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem i) {
        switch (i.getItemId()) {
            case 1:
                showAddTypeDialog();
                return true;
            default:
                return super.onOptionsItemSelected(i);
        }
    }

    @Override
    public void onPause() {
        // Saving here covers leaving the screen as well as finishing it.
        if (dirty) {
            // Export file
            ColorNames.save(new File(Aplicacion.instance.config.dataDir, "customtrktypes.txt"), customTypes);
            ColorNames.invalidate();
        }
        super.onPause();
    }

    @Override
    public void removeItemAt(int index) {
        // Indexes outside customTypes are ignored.
        if (index >= 0 && index < customTypes.size()) {
            dirty = true;
            final int id = ((TrackTypeEntry) customTypes.remove(index)).id;
            // by id: after a pause the shared list is reloaded with new entry objects
            ColorNames.getTrackTypes().removeIf(entry -> entry.id == id);
        }
    }


    @Override
    public void bindItem(int position, View itemView, ActivityGenericList.ItemViewHolder holder) {
        // Bind views
        ((TextView) itemView.findViewById(R.id.Tv_tipo)).setText(((TrackTypeEntry) customTypes.get(position)).name);
        itemView.setTag(position);
    }


    @Override
    public void loadItems(Bundle savedInstanceState) {
        // Load types
        ArrayList types = new ArrayList();
        for (TrackTypeEntry entry : ColorNames.getTrackTypes()) {
            // Entries below 100000 count as built-in and are neither listed nor removable here.
            if (entry.id >= 100000) types.add(entry);
        }

        customTypes.addAll(types);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.wpt_trk_types_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list;
    }

    @Override
    public int countItems() {
        return customTypes.size();
    }
}
