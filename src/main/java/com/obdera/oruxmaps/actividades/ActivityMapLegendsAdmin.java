/*
 * Lists maps and overlays that can carry a legend and lets the user set each legend, either as
 * typed text or as a file copied into the legends folder. loadItems gathers maps of most kinds
 * plus MBTiles overlays. Tapping a row opens an edit dialog whose positive button stores the text
 * and whose neutral button opens a file chooser, whose result comes back in onActivityResult. Any
 * change sets modified, and onPause then saves all legends through MapSource.saveLegends. Swiping
 * is disabled and rows cannot be removed.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmapsbeta.R;

import group.pals.android.lib.ui.filechooser.io.LocalFile;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.StorageHelper;
import unnamed.Constants;
import unnamed.CustomDialog;
import unnamed.MapSource;

public class ActivityMapLegendsAdmin extends ActivityGenericList {

    public List legends;
    public boolean modified;
    public int selectedPosition;

    /**
     * True for every map kind except the five listed.
     */
    public static boolean isStandardLegend(MapSource map) {
        return map.getKind() != MapSource.LayerKind.MAPSFORGE
                && map.getKind() != MapSource.LayerKind.SHADOW
                && map.getKind() != MapSource.LayerKind.SLOPE
                && map.getKind() != MapSource.LayerKind.BLANCO
                && map.getKind() != MapSource.LayerKind.RELIEF;
    }

    public static boolean isMbtilesLegend(MapSource map) {
        return map.getKind() == MapSource.LayerKind.MAPBOX_MBTILES;
    }

    public final View.OnClickListener rowClickListener = v -> showEditDialog(v);

    /**
     * Stores the trimmed text for the tapped row; empty text is stored as an empty string.
     */
    public final void onUriAccepted(EditText et, DialogInterface d, int w) {
        modified = true;
        setLegendUri(selectedPosition, et.getText());
    }

    public final void pickLegendFile(DialogInterface d, int w) {
        Intent intent = new Intent(this, MiFileChooserActivity.class);
        // The chooser starts at the parent of the default directory and allows the filesystem root
        // only when scoped storage is off.
        intent.putExtra("rootpath", (Parcelable) new LocalFile(new File(aplicacion.config.defaultDir).getParentFile()));
        intent.putExtra("multi_selection", false);
        intent.putExtra("allow_root", !aplicacion.isScopedStorage());
        startActivityForResult(intent, 3);
    }

    public final void showEditDialog(View v) {
        // The tag holds the row position set in bindItem.
        selectedPosition = (Integer) v.getTag();
        final View view = View.inflate(this, R.layout.et_name, null);
        final TextInputLayout ti = (TextInputLayout) view.findViewById(R.id.ti);
        final EditText et = (EditText) view.findViewById(R.id.et_value);
        // Input is limited to 512 characters, and the field is pre-filled when the map already has
        // a legend.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        ti.setHint(R.string.url);
        final TextView tv = (TextView) view.findViewById(R.id.intro);
        tv.setVisibility(View.VISIBLE);
        tv.setText(R.string.set_legend_uri);
        if (selectedPosition >= 0 && selectedPosition < legends.size() && ((MapSource) legends.get(selectedPosition)).getLegend() != null) {
            et.setText(((MapSource) legends.get(selectedPosition)).getLegend());
        }

        new CustomDialog.Builder(this)
                .view(view)
                .title(R.string.edit_legend)
                .positive(R.string.ok, (d, w) -> onUriAccepted(et, d, w))
                .neutral(R.string.select_file, (d, w) -> pickLegendFile(d, w))
                .negative(R.string.cancel, null)
                .cancelable(false)
                .build()
                .display();
    }

    public final void setLegendUri(int i, Editable path) {
        String uri = path.toString().trim();
        ((MapSource) legends.get(i)).setLegend(uri);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        // Takes the first File in the results extra, if there is one.
        List selection = (List) data.getSerializableExtra("results");
        String path = null;
        if (selection != null) {
            Iterator iterator = selection.iterator();
            if (iterator.hasNext()) {
                path = ((File) iterator.next()).getAbsolutePath();
            }
        }
        if (selectedPosition >= 0 && path != null) {
            modified = true;
            // The chosen file is copied into the legends folder, and the name returned is stored
            // as the legend.
            String legendName = StorageHelper.copyToFolder(path, Constants.legendsDir);
            ((MapSource) legends.get(selectedPosition)).setLegend(legendName);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (modified) {
            MapSource.saveLegends();
            // Reset after saving so later pauses do not save again unless another change is made.
            modified = false;
        }
    }

    @Override
    public void loadItems(Bundle args) {
        // Maps come first and MBTiles overlays are appended after them, so row positions follow
        // that order.
        List<MapSource> temp = (List) aplicacion.dataStore.getMaps().stream().filter(map -> isStandardLegend(map)).collect(Collectors.toList());
        temp.addAll((List) aplicacion.dataStore.getOverlays().stream().filter(map -> isMbtilesLegend(map)).collect(Collectors.toList()));
        legends = temp;
    }

    @Override
    public int getSwipeDirs() {
        return 0;
    }

    @Override
    public void removeItemAt(int i) {

    }

    @Override
    public void bindItem(int position, View layout, ItemViewHolder holder) {
        TextView lb1 = (TextView) layout.findViewById(R.id.Tv_1);
        TextView lb2 = (TextView) layout.findViewById(R.id.Tv_2);
        MapSource map = (MapSource) legends.get(position);
        lb1.setText(map.getName());
        String legend = map.getLegend();
        lb2.setText(legend == null ? "" : legend);
        // The position is stored as the tag for showEditDialog to read back.
        layout.setTag(Integer.valueOf(position));
        layout.setOnClickListener(rowClickListener);
    }

    @Override
    public String getTitleText() {
        return getString(R.string.wpt_legend_mng);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.generic_tv_list3;
    }

    @Override
    public int countItems() {
        return legends.size();
    }
}
