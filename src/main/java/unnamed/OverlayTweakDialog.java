/*
 * Shows the overlay tracks of one of two stores as a collapsible tree and lets the user hide,
 * exclude, geofence, export, measure or mark tracks for removal from a popup on each row.
 * onCreateView picks the store from the "sar" argument, builds the tree with buildOverlayTree and
 * installs an adapter whose row callbacks lead into showOverlayOptions and toggleNodeVisibility.
 * Throughout, a tree item's expanded flag holds the inactive or invisible state of its overlay,
 * not whether its children are open. Exclusion and geofence changes go straight to the store,
 * while tracks marked for removal wait in selectedOverlays until onDismiss removes them, saves and
 * refreshes the store, and posts a geofence event.
 */
package unnamed;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import unnamed.OverlayLayerManager.SegmentGroup;
import unnamed.OverlayLayerManager.SegmentItem;
import unnamed.OverlayLayerManager.TrackGroup;
import unnamed.OverlayLayerManager.WaypointGroup;
import unnamed.OverlayStores.OverlayStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OverlayTweakDialog extends TrackTreeFragment {

    /**
     * Assigned in onCreateView to either the SarController singleton or the OverlayLayerManager
     * singleton, and null before that; recyclerView is set in the same call, which is why
     * onDismiss checks recyclerView before using the store.
     */
    public OverlayStore overlayStore;
    /** The tracks marked for removal; they are removed when the dialog is dismissed. */
    public final List<Track> selectedOverlays = new ArrayList<>();


    /**
     * Builds and shows the popup for one row. The layout depends first on the store and then on
     * the node type: a SarController store gets the smallest layout, a track node gets the full
     * layout with a delete box, and any other node gets the simple one. Each checkbox receives its
     * starting state before its listener is attached, so filling in the popup does not run any
     * handler.
     */
    public final void showOverlayOptions(final RecyclerView.ViewHolder vh, final TreeItem<NodeData> treeItem, final int position) {
        final NodeData nodeData = treeItem.getData();
        final View viewOpts;
        if (overlayStore instanceof SarController) {
            viewOpts = View.inflate(getContext(), R.layout.overlay_options_supersimple, null);
            TextView tv = viewOpts.findViewById(R.id.tv);
            tv.setText(nodeData.title);
            CheckBox shtv = viewOpts.findViewById(R.id.ctv_hide);
            shtv.setChecked(treeItem.isExpanded());
            shtv.setOnCheckedChangeListener((buttonView, isChecked) -> onSuperSimpleVisibilityChanged(vh, treeItem, position, buttonView, isChecked));

            CheckBox cte = viewOpts.findViewById(R.id.ctv_excl);
            CheckBox ctg = viewOpts.findViewById(R.id.ctv_geof);
            // updateCheckBoxes may check these boxes; it runs before the listeners below are set,
            // so simply opening the popup sends no exclusion or geofence change to the store.
            updateCheckBoxes(treeItem, cte, ctg);

            // Each of the exclusion and geofence handlers is given the other box, because turning
            // one on unchecks the other, and that uncheck fires the other box's listener, which
            // removes the opposite setting from the store.
            cte.setOnCheckedChangeListener((buttonView, isChecked) -> onSuperSimpleExclusiveToggled(position, treeItem, ctg, buttonView, isChecked));

            ctg.setOnCheckedChangeListener((buttonView, isChecked) -> onSuperSimpleGeofenceToggled(position, treeItem, cte, buttonView, isChecked));

        } else if (nodeData.overlay instanceof TrackGroup) {
            viewOpts = View.inflate(getContext(), R.layout.overlay_options, null);
            Track track = ((TrackGroup) nodeData.overlay).overlay;
            TextView tv = viewOpts.findViewById(R.id.tv);
            tv.setText(nodeData.title);
            CheckBox cth = viewOpts.findViewById(R.id.ctv_hide);
            CheckBox cte = viewOpts.findViewById(R.id.ctv_excl);
            CheckBox ctg = viewOpts.findViewById(R.id.ctv_geof);
            CheckBox ctdel = viewOpts.findViewById(R.id.ctv_delete);

            // Only the OverlayLayerManager store shows the delete box; a SarController store never
            // reaches this branch because the first branch handles it.
            ctdel.setVisibility(overlayStore instanceof OverlayLayerManager ? View.VISIBLE : View.GONE);

            updateCheckBoxes(treeItem, cte, ctg);
            // A track already in selectedOverlays reopens with its hide, geofence and exclusion
            // boxes disabled, which is the same state setOverlaySelected leaves them in.
            boolean isSel = selectedOverlays.contains(track);
            if (isSel) {
                cth.setEnabled(false);
                ctg.setEnabled(false);
                cte.setEnabled(false);
            }
            ctdel.setChecked(isSel);
            cth.setChecked(treeItem.isExpanded());

            cth.setOnCheckedChangeListener((buttonView, isChecked) -> onChildVisibilityChanged(vh, treeItem, position, buttonView, isChecked));

            // setOverlaySelected receives the hide, exclusion and geofence boxes in that order and
            // disables all three while the track is marked.
            ctdel.setOnCheckedChangeListener((buttonView, isChecked) -> setOverlaySelected(nodeData, cth, cte, ctg, position, buttonView, isChecked));

            cte.setOnCheckedChangeListener((buttonView, isChecked) -> onExclusiveToggled(position, treeItem, ctg, buttonView, isChecked));


            ctg.setOnCheckedChangeListener((buttonView, isChecked) -> onGeofenceToggled(position, treeItem, cte, buttonView, isChecked));


        } else {
            // Used for every node that is not a track, including folders, groups, segments and
            // markers, whenever the store is not a SarController.
            viewOpts = View.inflate(getContext(), R.layout.overlay_options_simple, null);
            TextView tv = viewOpts.findViewById(R.id.tv);
            tv.setText(nodeData.title);
            CheckBox cth = viewOpts.findViewById(R.id.ctv_hide);
            cth.setChecked(treeItem.isExpanded());
            cth.setOnCheckedChangeListener((buttonView, isChecked) -> onSimpleVisibilityChanged(vh, treeItem, position, buttonView, isChecked));

            CheckBox cte = viewOpts.findViewById(R.id.ctv_excl);
            CheckBox ctg = viewOpts.findViewById(R.id.ctv_geof);
            updateCheckBoxes(treeItem, cte, ctg);
            cte.setOnCheckedChangeListener((buttonView, isChecked) -> onSimpleExclusiveToggled(position, treeItem, ctg, buttonView, isChecked));

            ctg.setOnCheckedChangeListener((buttonView, isChecked) -> onSimpleGeofenceToggled(position, treeItem, cte, buttonView, isChecked));
        }
        // The popup is anchored to the row's more button. The buttons looked up below exist only
        // in some of the three layouts, so each lookup is checked for null before it is used.
        final OptionsDialogMenu menuPopup = new OptionsDialogMenu(vh.itemView.findViewById(R.id.iv_more), viewOpts, 0);
        View twkButton = viewOpts.findViewById(R.id.twk_mo);
        if (twkButton != null) {
            // The tweak action is visible only for raster overlays, and onTweakMenuClick relies on
            // this when it casts the node's overlay to RasterOverlayItem.
            twkButton.setVisibility(nodeData.overlay instanceof RasterOverlayItem ? View.VISIBLE : View.GONE);
            twkButton.setOnClickListener(v -> onTweakMenuClick(menuPopup, nodeData, v));
        }
        TextView bgo = viewOpts.findViewById(R.id.bt_go);
        if (bgo != null) {
            // In any layout that contains the go button, it is always shown.
            bgo.setVisibility(View.VISIBLE);
            bgo.setOnClickListener(v -> onGoClick(menuPopup, treeItem, v));
        }
        TextView brea = viewOpts.findViewById(R.id.bt_area);
        if (brea != null) {
            // Area is offered only for tracks and single segments, the two types for which
            // showAreaDialog produces a result.
            brea.setVisibility(nodeData.overlay instanceof TrackGroup || nodeData.overlay instanceof SegmentItem ? View.VISIBLE : View.GONE);
            brea.setOnClickListener(v -> onAreaClick(menuPopup, treeItem, v));
        }
        View becd = viewOpts.findViewById(R.id.bt_edit);
        if (becd != null) {
            // The edit button is connected to deleteNode and is given the row position.
            becd.setOnClickListener(v -> onEditClick(menuPopup, treeItem, position, v));
        }
        View sh = viewOpts.findViewById(R.id.bt_share);
        if (sh != null) {
            sh.setOnClickListener(v -> onShareClick(menuPopup, treeItem, v));
        }

        View bsave = viewOpts.findViewById(R.id.bt_save);
        if (bsave != null) {
            bsave.setOnClickListener(v -> onSaveClick(menuPopup, treeItem, v));
        }


        menuPopup.show();
    }

    /**
     * This handler and the add, draw and remove handlers below pass a question string and a
     * navigation action id to showDeleteDialog with true as the third argument; the two global
     * hide toggles pass false.
     */
    private void onMapOverlayClick(View v) {
        showDeleteDialog(R.string.qa_ib_map, R.id.nav_map_o, true);
    }


    /**
     * The cast is not checked here; the button that leads to this method is visible only for
     * RasterOverlayItem nodes.
     */
    public final void onTweakMenuClick(OptionsDialogMenu menuPopup, NodeData nodeData, View v) {
        openTweakPoi(menuPopup, (RasterOverlayItem) nodeData.overlay);
    }

    public final void onGoClick(OptionsDialogMenu menuPopup, TreeItem<NodeData> treeItem, View v) {
        moveMapToNode(menuPopup, treeItem);
    }

    public final void onAreaClick(OptionsDialogMenu menuPopup, TreeItem<NodeData> treeItem, View v) {
        showAreaDialog(menuPopup, treeItem);
    }

    public final void onEditClick(OptionsDialogMenu menuPopup, TreeItem<NodeData> treeItem, int position, View v) {
        deleteNode(menuPopup, treeItem, position);
    }

    public final void onShareClick(OptionsDialogMenu menuPopup, TreeItem<NodeData> treeItem, View v) {
        exportKmzMenuAction(menuPopup, treeItem);
    }

    public final void onSaveClick(OptionsDialogMenu menuPopup, TreeItem<NodeData> treeItem, View v) {
        exportOverlayMenuAction(menuPopup, treeItem);
    }

    /**
     * The super simple, full and simple popups each have their own set of handlers. All three
     * visibility handlers call toggleNodeVisibility, each exclusion handler calls
     * applyHideToOverlay and each geofence handler calls applyDeleteToOverlay, always with
     * updateAdapter true.
     */
    public final void onSuperSimpleVisibilityChanged(RecyclerView.ViewHolder vh, TreeItem<NodeData> treeItem, int position, CompoundButton buttonView, boolean isChecked) {
        toggleNodeVisibility(vh, treeItem, position);
    }

    public final void onSuperSimpleExclusiveToggled(int position, TreeItem<NodeData> treeItem, CheckBox ctg, CompoundButton buttonView, boolean isChecked) {
        applyHideToOverlay(position, isChecked, treeItem, ctg, true);
    }

    public final void onSuperSimpleGeofenceToggled(int position, TreeItem<NodeData> treeItem, CheckBox cte, CompoundButton buttonView, boolean isChecked) {
        applyDeleteToOverlay(position, isChecked, treeItem, cte, true);
    }

    private void onAddOverlayClick(View v) {
        showDeleteDialog(R.string.qa_overlay_load4, R.id.nav_overlay_load, true);
    }

    private void onDrawOverlayClick(View v) {
        showDeleteDialog(R.string.qa_overlay_draw, R.id.nav_overlay_create, true);
    }

    private void onRemoveOverlayClick(View v) {
        showDeleteDialog(R.string.qa_overlay_remove2, R.id.nav_overlay_remove, true);
    }

    private void onToggleWaypointsOverlayClick(View v) {
        // If waypoints are already hidden globally the question offers to show them, and otherwise
        // to hide them; the store flag itself is not changed here.
        final boolean shouldShow = overlayStore.isWaypointsHidden();
        showDeleteDialog(shouldShow ? R.string.qa_ask_show_wpts_ov : R.string.qa_ask_hide_wpts_ov, R.id.nav_hide_wpt_ov, false);
    }

    private void onTogglePathsOverlayClick(View v) {
        // Makes the same show-or-hide choice for paths, based on isPathsHidden.
        showDeleteDialog(overlayStore.isPathsHidden() ? R.string.qa_show_paths_ov : R.string.qa_hide_paths_ov, R.id.button_hide_overs, false);
    }

    /**
     * Almacena la preferencia de "no mostrar el siguiente dialogo..."
     */

    public static void storeShowNextPreference(CompoundButton buttonView, boolean isChecked) {
        // onCreateView reads the key "ov_dial_sh" with a default of true, so the box starts
        // checked until the user clears it once.
        PreferenceStore.getPreferences().edit().putBoolean("ov_dial_sh", isChecked).apply();
    }

    /**
     * export overlays
     */

    public final void exportOverlayMenuAction(final OptionsDialogMenu menuPopup, final TreeItem<NodeData> treeItem) {
        menuPopup.dismiss();
        final Track track = toGroup(treeItem);


        // If the track holds raster items or markers that match hasExportableItems, the chooser
        // offers only KMZ; otherwise it lists ExportUtils.fullExportFormats, and the chosen
        // position is passed to exportOverlayFile.
        boolean isKmzPreferred = hasExportableItems(track);
        String[] formats = isKmzPreferred ?
                new String[]{"KMZ"} : ExportUtils.fullExportFormats;
        ChoiceDialog2 choiceDialog2 = new ChoiceDialog2();
        choiceDialog2.show(getActivity(), (dialog, which) -> exportOverlayFile(track, isKmzPreferred, dialog, which), formats, getString(R.string.format));
    }

    /**
     * When KMZ is the only choice, the picked position (which is 0 in a list of one) is replaced
     * by the fixed format index 2; otherwise the picked position is passed on unchanged. The third
     * argument is true here and false in exportOverlayFile, and that is the only difference
     * between the two methods.
     */
    public static void exportOverlayKmz(Track track, boolean isKmzPreferred, DialogInterface dialog, int which) {
        TrackShareUtils.processTracksAsync(Collections.singletonList(track),
                isKmzPreferred ? 2 : which,
                true,
                false
        );
    }

    /**
     * Maps the picked position the same way as exportOverlayKmz, with false as the third argument.
     */
    public static void exportOverlayFile(Track track, boolean isKmzPreferred, DialogInterface dialog, int which) {
        // Written to the export folder, like the tracks' own export.
        TrackShareUtils.processTracksAsync(Collections.singletonList(track),
                isKmzPreferred ? 2 : which,
                false,
                false
        );
    }

    /**
     * share overlays
     */

    public final void exportKmzMenuAction(final OptionsDialogMenu menuPopup, final TreeItem<NodeData> treeItem) {
        // Offers the same format choice as exportOverlayMenuAction, but the selection goes to
        // exportOverlayKmz instead of exportOverlayFile.
        menuPopup.dismiss();
        final Track track = toGroup(treeItem);
        boolean isKmzPreferred = hasExportableItems(track);

        ChoiceDialog2 choiceDialog2 = new ChoiceDialog2();

        choiceDialog2.show(getActivity(), (dialog, which) -> exportOverlayKmz(track, isKmzPreferred, dialog, which), isKmzPreferred ? new String[]{"KMZ"} : ExportUtils.fullExportFormats, getString(R.string.format));
    }

    /**
     * fragment override flow
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // The store is used only if onCreateView built the list. Removal comes before saveState so
        // the saved state no longer holds the marked tracks; refresh and the geofence event come
        // after both.
        super.onDismiss(dialog);
        if (recyclerView != null) {
            if (!selectedOverlays.isEmpty()) {
                overlayStore.removeOverlays(selectedOverlays);
            }
            overlayStore.saveState();
            overlayStore.refresh();
            Aplicacion.instance.progressNotifier.post(new GeofenceEvent(GeofenceEvent.GeofenceEventType.SERVICIO));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The OverlayLayerManager store is used when there are no arguments or when the "sar" flag
        // is absent or false.
        boolean isSar = getArguments() != null ? getArguments().getBoolean("sar") : false;
        overlayStore = isSar ? SarController.getInstance() : OverlayLayerManager.getInstance();
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.tweak_overlays, container, false);
        recyclerView = viewGroup.findViewById(R.id.list);
        // The adapter is given showOverlayOptions for two of its row callbacks and
        // toggleNodeVisibility for the third, three folder drawables, and a base colour chosen
        // from the dark or light theme resource.
        adapter = new MultiLevelTreeAdapter(getContext(), this::showOverlayOptions, this::toggleNodeVisibility, this::showOverlayOptions, R.drawable.carpeta_cerrada, R.drawable.carpeta_abierta, R.drawable.carpeta_bloq, Aplicacion.instance.getResources().getColor(Aplicacion.instance.config.darkTheme ? R.color.base_d : R.color.base_l)) {


            @Override
            public TreeBinder.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new NodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_multilevel_rv_ovelays, parent, false));
            }

            @Override
            public void bindNode(TreeBinder.ViewHolder holder, TreeItem<NodeData> treeItem, int pos) {
                NodeViewHolder holder1 = (NodeViewHolder) holder;

                // Mostrar el indicador si el nodo está oculto o si está activo el ocultar genérico de waypoints/paths
                boolean isExpanded = treeItem.isExpanded();
                // The visibility indicator is shown when the node itself is flagged, when global
                // waypoint hiding is on and the node is a map marker, or when global path hiding
                // is on and the node is a segment.
                holder1.visibilityIcon.setVisibility(
                        ((isExpanded) || (overlayStore.isWaypointsHidden()) && (treeItem.getData().overlay instanceof MapOverlayItem)) ||
                                ((overlayStore.isPathsHidden()) && (treeItem.getData().overlay instanceof SegmentItem)) ?
                                View.VISIBLE : View.GONE);
                // The exclusion and geofence indicator uses hasVisibleContent, which is true when
                // this node, or for a folder any node below it, is excluded or geofenced.
                holder1.geoExclIcon.setVisibility(
                        hasVisibleContent(treeItem) ?
                                View.VISIBLE : View.GONE);
                // Rows are recycled, so the background is cleared here and every branch below sets
                // deleteIcon; otherwise a row reused from a track would keep its framed background
                // and its delete mark.
                holder.itemView.setBackgroundResource(0);
                if (treeItem.getData().overlay instanceof TrackGroup) {
                    final Track t = ((TrackGroup) treeItem.getData().overlay).overlay;
                    // A track row shows the delete mark only while its track is in
                    // selectedOverlays; setOverlaySelected refreshes the row after it changes that
                    // list.
                    holder1.deleteIcon.setVisibility(t == null ? View.GONE : selectedOverlays.contains(t) ? View.VISIBLE : View.GONE);
                    holder.itemView.setBackgroundResource(Aplicacion.instance.config.darkTheme ? R.drawable.fondo_orux_recuadro_rojo_lt : R.drawable.fondo_orux_recuadro_rojo_dt);
                    holder.icon.setVisibility(View.VISIBLE);
                    Drawable drawable = DrawableUtils.getTintedDrawable(
                            R.drawable.botones_file,
                            Aplicacion.instance.config.iconColor
                    );
                    holder.icon.setImageDrawable(drawable);
                } else if (treeItem.getData().overlay instanceof SegmentItem) {
                    holder1.deleteIcon.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.VISIBLE);
                    // Closed segments get the polygon icon and open segments get the line icon.
                    int i = ((SegmentItem) treeItem.getData().overlay).segment.closed ? R.drawable.ic_poly : R.drawable.ic_line;
                    Drawable drawable = DrawableUtils.getTintedDrawable(
                            i,
                            Aplicacion.instance.config.iconColor
                    );
                    holder.icon.setImageDrawable(drawable);
                } else if (treeItem.getData().overlay instanceof MapOverlayItem) {
                    holder1.deleteIcon.setVisibility(View.GONE);
                    holder.icon.setVisibility(View.VISIBLE);
                    // RasterOverlayItem is tested inside the MapOverlayItem branch, so raster
                    // overlays get the map icon and all other markers get the waypoint icon.
                    if (treeItem.getData().overlay instanceof RasterOverlayItem) {
                        Drawable drawable = DrawableUtils.getTintedDrawable(
                                R.drawable.ic_map,
                                Aplicacion.instance.config.iconColor
                        );
                        holder.icon.setImageDrawable(drawable);
                    } else {

                        Drawable drawable = DrawableUtils.getTintedDrawable(
                                R.drawable.ic_wpt,
                                Aplicacion.instance.config.iconColor
                        );
                        holder.icon.setImageDrawable(drawable);
                    }
                } else if (treeItem.getData().overlay instanceof SegmentGroup) {
                    // The segment-group branch and the final branch only clear deleteIcon and
                    // leave holder.icon as it is.
                    holder1.deleteIcon.setVisibility(View.GONE);
                } else {
                    holder1.deleteIcon.setVisibility(View.GONE);
                }
            }
        };
        adapter.setExpandable(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Each track group from the store becomes one top-level item that carries its whole
        // subtree.
        List<TreeItem> nodes = buildOverlayTree(overlayStore.getTrackGroups());
        adapter.setItems(nodes);

        if (overlayStore instanceof SarController) {
            // With a SarController store the header buttons are hidden, but their listeners are
            // still attached below.
            viewGroup.findViewById(R.id.ll_btns).setVisibility(View.GONE);
        }
        ((ImageButton) viewGroup.findViewById(R.id.ib_add)).setOnClickListener(this::onAddOverlayClick);
        ((ImageButton) viewGroup.findViewById(R.id.ib_map)).setOnClickListener(this::onMapOverlayClick);
        ((ImageButton) viewGroup.findViewById(R.id.ib_draw)).setOnClickListener(this::onDrawOverlayClick);
        ImageButton removeButton = viewGroup.findViewById(R.id.ib_clean);
        removeButton.setOnClickListener(this::onRemoveOverlayClick);
        // The remove-all button is enabled or disabled once, when the view is created, based on
        // whether the store reports any overlays.
        removeButton.setEnabled(overlayStore.hasOverlays());
        ((ImageButton) viewGroup.findViewById(R.id.ib_hide_wpt)).setOnClickListener(this::onToggleWaypointsOverlayClick);
        ((ImageButton) viewGroup.findViewById(R.id.ib_hide_path)).setOnClickListener(this::onTogglePathsOverlayClick);
        CheckBox checkBox = viewGroup.findViewById(R.id.cb_show_next);
        checkBox.setChecked(PreferenceStore.getPreferences().getBoolean("ov_dial_sh", true));
        checkBox.setOnCheckedChangeListener(OverlayTweakDialog::storeShowNextPreference);
        return viewGroup;
    }

    /**
     * dialogs
     */


    public final void showAreaDialog(final OptionsDialogMenu menuPopup, final TreeItem<NodeData> treeItem) {
        menuPopup.dismiss();
        final NodeData nodeData = treeItem.getData();
        // Only track and segment nodes fill s; for any other node the message shows the heading
        // line followed by an empty line.
        String s = "";
        if (nodeData.overlay instanceof TrackGroup) {
            s = AreaFormat.formatTrackArea(((TrackGroup) nodeData.overlay).overlay, false);
        } else if (nodeData.overlay instanceof SegmentItem) {
            s = AreaFormat.formatSegmentArea(((SegmentItem) nodeData.overlay).segment);
        }
        AlertDialogBuilder.Builder dialogo = new AlertDialogBuilder.Builder(getContext())
                .setMessage(getString(R.string.calcula_area) + "\n" + s)
                .setPositiveButton(R.string.ok, null)
                .setTitle(R.string.qa_tol_areas2);
        dialogo.create().show();
    }


    /**
     * tree management
     */

    public final TreeItem<NodeData> findOrCreateTreeNode(final TreeItem<NodeData> currentNode, final String[] parts, int index, final NodeData childAppend) {
        // Follows or extends a path of folder names in parts below currentNode and adds
        // childAppend at its end. Starting at index, a child named parts[index] that is not the
        // last part is entered by recursion. A child that matches the last part becomes the parent
        // of childAppend, so a repeated full name nests the new node under the earlier one. Names
        // that are still missing, from index up to the next-to-last part, are then created as
        // empty folders, each one level deeper than its parent.
        TreeItem<NodeData> foundNode = currentNode;
        for (TreeItem<NodeData> child : currentNode.getChildren()) {
            if (!child.name.equals(parts[index])) {
                continue;
            }
            if (index != parts.length - 1) {
                index++;
                return findOrCreateTreeNode(child, parts, index, childAppend);
            }
            foundNode = child;
            break;
        }
        // Se crean las carpetas intermedias que falten
        while (index < parts.length - 1) {

            NodeData newNode = new NodeData();
            newNode.title = parts[index];
            TreeItem<NodeData> newTreeItem = new TreeItem<>(foundNode, new ArrayList(),
                    parts[index], null, newNode, "", false);
            newTreeItem.setLevel(foundNode.getLevel() + 1);

            foundNode.addChild(newTreeItem);
            index++;
            foundNode = newTreeItem;
        }

        // Example: under an empty track node, "Roads | North" creates folder Roads at the track's
        // level plus one and adds the group North under it. A later "Roads | South" recurses into
        // Roads with index 1, creates no folder, and adds South next to North.
        TreeItem<NodeData> newTreeItem = new TreeItem<>(foundNode, new ArrayList(),
                childAppend.title, null, childAppend, "", false);
        newTreeItem.setLevel(foundNode.getLevel() + 1);

        foundNode.addChild(newTreeItem);
        return newTreeItem;

    }

    /**
     * Builds one top-level node for each track group under a temporary root, then sorts the whole
     * tree and returns the root's children. Each segment group and waypoint group is placed under
     * its track according to the " | "-separated parts of its name, its items become leaves, and
     * the track's raster markers become direct leaves of the track node. Every expanded flag is
     * first set from the negated active or visible state of its overlay, and sortAndUpdateTree
     * then reconciles parents with their children.
     */
    public final List<TreeItem> buildOverlayTree(final List<TrackGroup> listaTracks) {
        // The counter is shared by all tracks, segments and waypoints in one build, so untitled
        // items get distinct numbers: the first gets the no_named text followed by " 1", the next
        // " 2", and so on.
        int numZtpm = 1;
        String noNamed = getString(R.string.no_named) + " %d";
        TreeItem<NodeData> treeParent, item, itemW;
        NodeData currentTreeItem, trackView;
        String[] cat;
        //item branch root
        currentTreeItem = new NodeData();
        currentTreeItem.title = "";
        treeParent = new TreeItem<>(null, new ArrayList(), "root", null, currentTreeItem, "", false);
        for (int idr = 0, nlt = listaTracks.size(); idr < nlt; idr++) {
            final TrackGroup tracks = listaTracks.get(idr);


        /*
        Branch de primer nivel: tracks
         */
            trackView = new NodeData();
            trackView.checked = true;

            trackView.overlay = tracks;
            trackView.title = tracks.overlay.getBaseName();
            item = new TreeItem<>(treeParent, new ArrayList(), tracks.overlay.getBaseName(), null, trackView, "", false);
            item.setExpanded(!tracks.isActive());

            item.setLevel(1);
            treeParent.addChild(item);

        /*
            Branches de segunda nivel: carpetas de segments
         */

            for (SegmentGroup origen : tracks.segmentGroups) {
                // cat has length 0 for a name made only of separators, such as " | ", because
                // Java's split drops trailing empty strings; the "---" fallback keeps
                // cat[cat.length - 1] in range. An empty name gives one empty part, not zero
                // parts.
                cat = origen.name.split(" \\| ");//category series from segment naming conventions
                if (cat.length == 0) cat = new String[]{"---"};
                currentTreeItem = new NodeData();
                currentTreeItem.title = cat[cat.length - 1];
                currentTreeItem.overlay = origen;
                // The returned node holds this group, so the expanded flag and the segment leaves
                // below are attached to it and not to the folders created above it.
                TreeItem<NodeData> foundNode = findOrCreateTreeNode(item, cat, 0, currentTreeItem);

                foundNode.setExpanded(!origen.isActive());
                /*
                    Branches de tercer nivel: Paths
                 */
                for (SegmentItem originSeg : origen.items) {

                    currentTreeItem = new NodeData();
                    currentTreeItem.title = originSeg.segment.getNameOrEmpty();
                    if (currentTreeItem.title.isEmpty()) {
                        currentTreeItem.title = String.format(noNamed, numZtpm);
                        numZtpm++;
                    }
                    currentTreeItem.overlay = originSeg;

                    // Leaves get an immutable empty child list; sortAndUpdateTree does not sort
                    // them because their list is empty.
                    itemW = new TreeItem<>(foundNode, Collections.emptyList(), currentTreeItem.title, null, currentTreeItem, "");
                    itemW.setExpanded(!originSeg.isActive());
                    itemW.setLevel(foundNode.getLevel() + 1);
                    foundNode.addChild(itemW);

                }
            }
        /*
                Branches de segunda nivel: carpetas de waypoints
         */
            for (WaypointGroup origen : tracks.waypointGroups) {
                cat = origen.name.split(" \\| ");//category series from waypoint naming conventions
                if (cat.length == 0) cat = new String[]{"---"};
                currentTreeItem = new NodeData();
                currentTreeItem.title = cat[cat.length - 1];
                currentTreeItem.overlay = origen;
                TreeItem<NodeData> foundNode = findOrCreateTreeNode(item, cat, 0, currentTreeItem);

                foundNode.setExpanded(!origen.isActive());
                /*
                    Branches de tercer nivel: Waypoints
                 */
                for (Waypoint originSeg : origen.waypoints) {
                    currentTreeItem = new NodeData();
                    currentTreeItem.title = originSeg.getTitle();
                    if (currentTreeItem.title.isEmpty()) {
                        currentTreeItem.title = String.format(noNamed, numZtpm);
                        numZtpm++;
                    }
                    currentTreeItem.overlay = originSeg;
                    itemW = new TreeItem<>(foundNode, Collections.emptyList(), currentTreeItem.title, null, currentTreeItem, "");
                    // Waypoint leaves take their flag from isVisible, while segment leaves use
                    // isActive.
                    itemW.setExpanded(!originSeg.isVisible());
                    itemW.setLevel(foundNode.getLevel() + 1);
                    foundNode.addChild(itemW);

                }

            }
            // A null marker list is skipped; of the markers, only RasterOverlayItem entries are
            // added, directly under the track node with no folder.
            if (tracks.overlay.getAuxMarkers() != null) {
                for (MapOverlayItem rwp : tracks.overlay.getAuxMarkers()) {
                    if (!(rwp instanceof RasterOverlayItem)) continue;
                    currentTreeItem = new NodeData();
                    currentTreeItem.title = rwp.getTitle();
                    currentTreeItem.overlay = rwp;
                    itemW = new TreeItem<>(item, Collections.emptyList(), currentTreeItem.title, null, currentTreeItem, "");
                    itemW.setExpanded(!rwp.isVisible());
                    itemW.setLevel(item.getLevel() + 1);
                    item.addChild(itemW);
                }
            }
        }

        // Sorting runs once on the finished tree, so the order in which the store supplied tracks,
        // groups and items is not kept in the list.
        sortAndUpdateTree(treeParent);
        return (List) treeParent.getChildren();
    }

    /**
     * Sorts each child list with compareTreeItems and reconciles expanded flags depth first. A
     * flagged parent first copies its flag to every child, each child is then processed
     * recursively, and at the end the parent is flagged exactly when all its children are.
     * Example: an unflagged track with two flagged groups ends up flagged, and a flagged track
     * stays flagged because all its children were set first. Nodes with no children keep their own
     * flag.
     */
    public final void sortAndUpdateTree(TreeItem<NodeData> node) {
        List<TreeItem<NodeData>> children = node.getChildren();

        // Orden de diccionario; los nodos con datos van al final
        if (children.size() > 0) {
            children.sort(OverlayTweakDialog::compareTreeItems);

            // Respetar el estado del padre en los hijos
            for (TreeItem<NodeData> child : children) {
                if (node.isExpanded()) {
                    child.setExpanded(true);  // Mantener abierto si el padre estaba abierto
                }
                sortAndUpdateTree(child);  // Ordenar y actualizar los subhijos
            }

            // Si todos los hijos están abiertos, el padre también
            boolean allChildrenOpen = true;
            for (TreeItem<NodeData> child : children) {
                if (!child.isExpanded()) {
                    allChildrenOpen = false;
                    break;
                }
            }
            node.setExpanded(allChildrenOpen);
        }
    }


    public final void toggleNodeVisibility(RecyclerView.ViewHolder vh, TreeItem<NodeData> tree, int pos) {

        // Both calls receive the negation of tree.isExpanded() as read at the moment of each call,
        // so if setVisibilityRecursive changes the flag, updateAncestors receives the new value. A
        // full refresh follows instead of a single-row update.
        setVisibilityRecursive(tree, !tree.isExpanded());
        updateAncestors(tree, !tree.isExpanded());
        adapter.notifyDataSetChanged();
        // A message is shown when the node is a segment while paths are hidden globally, or a map
        // marker while waypoints are hidden globally.
        if ((tree.getData().overlay instanceof SegmentItem) && overlayStore.isPathsHidden()) {
            Aplicacion.instance.showMessage(R.string.warn_global_vis_path_off, 0, 2);
        } else if ((tree.getData().overlay instanceof MapOverlayItem) && overlayStore.isWaypointsHidden()) {
            Aplicacion.instance.showMessage(R.string.warn_global_vis_wpts_off, 0, 2);

        }
    }


    public final void onChildVisibilityChanged(final RecyclerView.ViewHolder vh, final TreeItem<NodeData> treeItem,
                                               final int position, final CompoundButton buttonView, final boolean isChecked) {
        toggleNodeVisibility(vh, treeItem, position);
    }

    public final void setOverlaySelected(final NodeData nd, final CheckBox ctHide, final CheckBox ctExcl, final CheckBox ctDel, final int position, final CompoundButton buttonView, final boolean isChecked) {
        // While the track is marked, the three boxes passed in are disabled so its hide, exclusion
        // and geofence settings cannot be changed; unmarking enables them again. Only this row is
        // refreshed, which updates its delete mark.
        final Track selTrack = ((TrackGroup) nd.overlay).overlay;
        if (isChecked) {
            selectedOverlays.add(selTrack);
            ctHide.setEnabled(false);
            ctExcl.setEnabled(false);
            ctDel.setEnabled(false);
        } else {
            selectedOverlays.remove(selTrack);
            ctHide.setEnabled(true);
            ctExcl.setEnabled(true);
            ctDel.setEnabled(true);
        }
        adapter.notifyItemChanged(position);
    }

    public final boolean hasExportableItems(Track track) {
        // Returns true at the first marker that is a RasterOverlayItem or has zoomLevel 90; a
        // track with no such marker returns false and its export offers every format.
        for (MapOverlayItem mapOverlayItem : track.getMarkers()) {
            if (mapOverlayItem instanceof RasterOverlayItem) return true;
            if (mapOverlayItem.zoomLevel == 90) return true;

        }
        return false;
    }

    public final void onExclusiveToggled(final int posAdapter, final TreeItem<NodeData> treeItem, final CheckBox ctg,
                                         final CompoundButton buttonView, final boolean isChecked) {
        applyHideToOverlay(posAdapter, isChecked, treeItem, ctg, true);
    }


    public final void onGeofenceToggled(final int posAdapter, final TreeItem<NodeData> treeItem,
                                        final CheckBox cte, final CompoundButton buttonView, final boolean isChecked) {
        applyDeleteToOverlay(posAdapter, isChecked, treeItem, cte, true);
    }

    public final void onSimpleVisibilityChanged(final RecyclerView.ViewHolder vh, final TreeItem<NodeData> treeItem, final int position, final CompoundButton buttonView, final boolean isChecked) {
        toggleNodeVisibility(vh, treeItem, position);
    }

    public final void onSimpleExclusiveToggled(final int posAdapter, final TreeItem<NodeData> treeItem,
                                               final CheckBox ctg, final CompoundButton buttonView, final boolean isChecked) {
        applyHideToOverlay(posAdapter, isChecked, treeItem, ctg, true);
    }

    public final void onSimpleGeofenceToggled(final int posAdapter, final TreeItem<NodeData> treeItem,
                                              final CheckBox cte, final CompoundButton buttonView, final boolean isChecked) {
        applyDeleteToOverlay(posAdapter, isChecked, treeItem, cte, true);
    }

    /**
     * Sets the visibility and checked state of the exclusion box and the geofence box from the
     * store. When area options are off, both boxes are hidden and nothing else runs. A track shows
     * the boxes if any of its segments is closed and otherwise leaves them as the layout set them.
     * A segment shows them only if it is closed. A segment group only ever turns visibility or the
     * checks on. Any other node recurses into its children with the same boxes, so a folder ends
     * up with each box shown or checked if any node below it sets it.
     */
    public final void updateCheckBoxes(final TreeItem<NodeData> treeItem, CheckBox checkBoxe, CheckBox ctDel) {
        if (!overlayStore.isAreaOptionsEnabled()) {
            checkBoxe.setVisibility(View.GONE);
            ctDel.setVisibility(View.GONE);
            return;
        }
        final NodeData nodeData = treeItem.getData();

        if (nodeData.overlay instanceof TrackGroup) {
            final Track ov = ((TrackGroup) nodeData.overlay).overlay;
            if (ov != null) {
                for (PolylineShape v1 : ov.getSegments()) {
                    if (v1.closed) {
                        checkBoxe.setVisibility(View.VISIBLE);
                        ctDel.setVisibility(View.VISIBLE);
                        break;
                    }
                }

                checkBoxe.setChecked(overlayStore.isTrackExcluded(ov));
                ctDel.setChecked(overlayStore.isTrackGeofence(ov));
            }
        } else if (nodeData.overlay instanceof SegmentItem) {
            final PolylineShape ov = ((SegmentItem) nodeData.overlay).segment;
            checkBoxe.setVisibility(ov != null && ov.closed ? View.VISIBLE : View.GONE);
            ctDel.setVisibility(ov != null && ov.closed ? View.VISIBLE : View.GONE);
            checkBoxe.setChecked(ov != null && overlayStore.isSegmentExcluded(ov));
            ctDel.setChecked(ov != null && overlayStore.isSegmentGeofence(ov));
        } else if (nodeData.overlay instanceof SegmentGroup) {
            final SegmentGroup segGroup = (SegmentGroup) nodeData.overlay;
            final List<SegmentItem> v1 = segGroup.items;
            for (SegmentItem overlay : v1) {
                final PolylineShape ov = overlay.segment;
                if (ov != null && ov.closed) {
                    checkBoxe.setVisibility(View.VISIBLE);
                    ctDel.setVisibility(View.VISIBLE);
                }
                if (ov != null && overlayStore.isSegmentExcluded(ov)) {
                    checkBoxe.setChecked(true);
                }
                if (ov != null && overlayStore.isSegmentGeofence(ov)) {
                    ctDel.setChecked(true);
                }
            }
        } else if (treeItem.getChildren() != null) {
            for (TreeItem<NodeData> child : treeItem.getChildren()) {
                updateCheckBoxes(child, checkBoxe, ctDel);
            }
        }
    }

    /**
     * Applies the exclusion box to the node's overlay: a track or segment is excluded or included,
     * and a segment group applies the same change to each of its segments. At every call site
     * ctDel receives the geofence box, and turning exclusion on first unchecks it, which runs its
     * listener and removes the geofence. Folders recurse with updateAdapter false and refresh once
     * after the loop.
     */
    public final void applyHideToOverlay(final int adapterPos, final boolean check, final TreeItem<NodeData> treeItem, final CheckBox ctDel, boolean updateAdapter) {
        final NodeData nodeTweak = treeItem.getData();

        if (nodeTweak.overlay instanceof TrackGroup) {
            final Track ov = ((TrackGroup) nodeTweak.overlay).overlay;
            if (check) {
                if (ctDel.isChecked()) ctDel.setChecked(false);
                overlayStore.excludeTrack(ov);
            } else overlayStore.includeTrack(ov);
            if (updateAdapter) adapter.notifyDataSetChanged();

        } else if (nodeTweak.overlay instanceof SegmentItem) {
            final PolylineShape ov = ((SegmentItem) nodeTweak.overlay).segment;
            if (check) {
                if (ctDel.isChecked()) ctDel.setChecked(false);
                overlayStore.excludeSegment(ov);
            } else overlayStore.includeSegment(ov);
            if (updateAdapter) adapter.notifyDataSetChanged();
        } else if (nodeTweak.overlay instanceof SegmentGroup) {
            final SegmentGroup segGroup = (SegmentGroup) nodeTweak.overlay;
            final List<SegmentItem> v1 = segGroup.items;
            for (SegmentItem overlay : v1) {
                final PolylineShape ov = overlay.segment;
                if (check) {
                    if (ctDel.isChecked()) ctDel.setChecked(false);
                    overlayStore.excludeSegment(ov);
                } else overlayStore.includeSegment(ov);
            }
            if (updateAdapter) adapter.notifyDataSetChanged();
        } else if (treeItem.getChildren() != null) {
            for (TreeItem<NodeData> child : treeItem.getChildren()) {
                applyHideToOverlay(adapterPos, check, child, ctDel, false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Does the same for geofencing: tracks, segments and each segment of a group are added to or
     * removed from the store's geofences. cte is the exclusion box, and turning the geofence on
     * unchecks it so its listener removes the exclusion. Folders recurse without refreshing and
     * then refresh once.
     */
    public final void applyDeleteToOverlay(final int adapterPos, final boolean check, final TreeItem<NodeData> treeItem, final CheckBox cte, final boolean updateAdapter) {
        final NodeData nodeData = treeItem.getData();

        if (nodeData.overlay instanceof TrackGroup) {
            final Track ov = ((TrackGroup) nodeData.overlay).overlay;
            if (check) {
                if (cte.isChecked()) cte.setChecked(false);
                overlayStore.addTrackGeofence(ov);
            } else overlayStore.removeTrackGeofence(ov);
            if (updateAdapter) adapter.notifyDataSetChanged();
        } else if (nodeData.overlay instanceof SegmentItem) {
            final PolylineShape ov = ((SegmentItem) nodeData.overlay).segment;
            if (check) {
                if (cte.isChecked()) cte.setChecked(false);
                overlayStore.addSegmentGeofence(ov);
            } else overlayStore.removeSegmentGeofence(ov);
            if (updateAdapter) adapter.notifyDataSetChanged();
        } else if (nodeData.overlay instanceof SegmentGroup) {
            final SegmentGroup segGroup = (SegmentGroup) nodeData.overlay;
            final List<SegmentItem> v1 = segGroup.items;
            for (SegmentItem overlay : v1) {
                final PolylineShape ov = overlay.segment;
                if (check) {
                    if (cte.isChecked()) cte.setChecked(false);
                    overlayStore.addSegmentGeofence(ov);
                } else overlayStore.removeSegmentGeofence(ov);
            }
            if (updateAdapter) adapter.notifyDataSetChanged();
        } else if (treeItem.getChildren() != null) {
            for (TreeItem<NodeData> child : treeItem.getChildren()) {
                applyDeleteToOverlay(adapterPos, check, child, cte, false);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * True when the node's track or segment, or any segment of its group, is excluded or geofenced
     * in the store; map markers always give false, and other nodes are true if any child is. A
     * track or segment with neither setting falls through to false.
     */
    public final boolean hasVisibleContent(TreeItem<NodeData> node) {
        final Feature2 ov = node.getData().overlay;
        if (ov instanceof TrackGroup) {
            Track track = ((TrackGroup) ov).overlay;
            if (track != null && (overlayStore.isTrackExcluded(track) || overlayStore.isTrackGeofence(track)))
                return true;
        } else if (ov instanceof SegmentItem) {
            PolylineShape segment = ((SegmentItem) ov).segment;
            if (segment != null && (overlayStore.isSegmentExcluded(segment) || overlayStore.isSegmentGeofence(segment)))
                return true;

        } else if (ov instanceof MapOverlayItem) {
            return false;
        } else if (ov instanceof SegmentGroup) {
            SegmentGroup segGroup = (SegmentGroup) ov;
            for (SegmentItem child : segGroup.items) {
                PolylineShape segment = child.segment;
                if (segment != null && (overlayStore.isSegmentExcluded(segment) || overlayStore.isSegmentGeofence(child.segment)))
                    return true;
            }
        } else if (node.getChildren() != null) {
            // Recursively check the children
            for (TreeItem<NodeData> child : node.getChildren()) {
                if (hasVisibleContent(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Items whose hasData() is false sort ahead of those where it is true; within each set names
     * are compared ignoring case, so "alpha" comes before "Beta".
     */
    public static int compareTreeItems(TreeItem<NodeData> a, TreeItem<NodeData> b) {
        if (a.hasData() != b.hasData()) {
            return a.hasData() ? 1 : -1;
        }
        return a.name.compareToIgnoreCase(b.name);
    }

    public final void openTweakPoi(final OptionsDialogMenu menuPopup, final RasterOverlayItem rop) {
        menuPopup.dismiss();
        // Closing this dialog runs onDismiss, so marked tracks are removed and the store is saved
        // before the activity receives the tweak action; if the host is not a
        // MiSherlockFragmentActivity, the dialog only closes.
        dismiss();
        FragmentActivity activity = getActivity();
        if (activity instanceof MiSherlockFragmentActivity) {
            MiSherlockFragmentActivity mainActivity = (MiSherlockFragmentActivity) activity;
            mainActivity.onAction(R.id.nav_tweak_poi, rop);
        }

    }


}
