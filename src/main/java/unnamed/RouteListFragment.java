/*
 * Dialog listing either all loaded routes or the current recorded track as a tree of tracks,
 * segment and waypoint folders, and single polylines and markers. onCreateView picks the mode from
 * the "routes" argument, builds the tree with buildItemTree and hands it to a TreeAdapter whose
 * callbacks toggle visibility and open a per-row options popup. A TreeItem's expanded flag stands
 * for its visibility, so the adapter, the popup checkboxes and markChildrenChecked all read and
 * write that one flag. Tracks ticked for removal collect in the inherited items collection and are
 * only removed from the managers in onDismiss, followed by applyChanges.
 */
package unnamed;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.ActivityStats;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteListFragment extends TrackTreeFragment {
    /**
     * Exactly one of trackMode and routesMode is true once onCreateView has run; before that both
     * are false.
     */
    public boolean trackMode;
    public boolean routesMode;
    /**
     * Singletons shared with the rest of the app; routes mode mainly works against routeManager,
     * track mode against trackManager.
     */
    public final RouteTracker routeManager = RouteTracker.getInstance();
    public final TrackLogger trackManager = TrackLogger.getInstance();

    /**
     * Post-order pass that settles folder states from their children, using the expanded flag as
     * the visibility mark. An expanded folder first forces every child expanded; after recursing,
     * the folder becomes expanded only when all its children are, and otherwise keeps whatever
     * state it had. Example: a collapsed track with polyline A expanded and B collapsed stays
     * collapsed; if B were expanded too, the track would be set expanded. Nodes with no children
     * are left untouched.
     */
    private void markChildrenChecked(final TreeItem item) {
        // Check if the component is a folder
        if (item.getChildren().size() > 0) {
            for (final TreeItem child : (List<TreeItem>) item.getChildren()) {
                if (item.isExpanded())
                    child.setExpanded(true);
                // Recursive call
                markChildrenChecked(child);
            }
            // The parent is marked only when every child is marked
            for (final TreeItem child : (List<TreeItem>) item.getChildren()) {
                if (!child.isExpanded())
                    return;
            }
            item.setExpanded(true);
        }
    }

    /**
     * Dismisses the row popup first, then resolves the row's Track with toGroup before offering
     * the export formats.
     */
    private void showSaveFormatDialog(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem) {
        optionsDialogMenu.dismiss();
        final Track track = toGroup(treeItem);

        // "i" is the index picked from ExportUtils.fullExportFormats; that entry's writer
        // (TrackShareUtils.WRITERS) exports to the export folder.
        new ChoiceDialog2().show(getActivity(), (dialog, i) -> saveTrackWithFormat(track, dialog, i), ExportUtils.fullExportFormats, getString(R.string.format));
    }

    /**
     * Same flow as showSaveFormatDialog, but the chosen index goes to shareTrackWithFormat as a
     * format index for sharing instead of a writer for the export folder.
     */
    private void showShareFormatDialog(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem) {
        optionsDialogMenu.dismiss();
        final Track track = toGroup(treeItem);
        new ChoiceDialog2().show(getActivity(), (dialog, i) -> shareTrackWithFormat(track, dialog, i), ExportUtils.fullExportFormats, getString(R.string.format));
    }

    /**
     * Builds and shows a fresh options popup for one row each time the adapter calls it, anchored
     * on the row's iv_more view. The popup holds a visibility checkbox, a removal-selection
     * checkbox and action buttons whose visibility depends on the overlay type, the mode and the
     * trackLocked setting; the handlers shown here dismiss the popup before acting.
     */
    private void bindItemView(final @NonNull RecyclerView.ViewHolder viewHolder, final @NonNull TreeItem item, final int position) {
        final NodeData node = (NodeData) item.getData();

        final View customView = View.inflate(getContext(), R.layout.route_options, null);
        TextView textView = customView.findViewById(R.id.tv);
        textView.setText(node.title);

        final CheckBox checkboxVisibility = customView.findViewById(R.id.ctv_hide);
        final CheckBox checkboxSelection = customView.findViewById(R.id.ctv_delete);
        // Only Track rows can be picked for removal, and onSelectionChanged casts the overlay to
        // Track relying on this; a locked recorded track can never be picked in track mode.
        checkboxSelection.setVisibility(node.overlay instanceof Track ? VISIBLE : GONE);
        if (trackMode && Aplicacion.instance.config.trackLocked)
            checkboxSelection.setVisibility(GONE);

        // A row counts as selected when the Track it belongs to is in items: the Track itself, a
        // polyline's owning overlay field, or a marker's group. Example: after ticking a track,
        // each of its segments and waypoints shows as selected the next time its popup opens.
        final boolean isSelected =
                (node.overlay instanceof Track && items.contains((Track) node.overlay)) ||
                        (node.overlay instanceof PolylineShape && items.contains(((PolylineShape) node.overlay).overlay)) ||
                        (node.overlay instanceof MapOverlayItem && items.contains(((MapOverlayItem) node.overlay).group));

        // Visibility of anything selected for removal cannot be toggled, matching what
        // onSelectionChanged does live.
        if (isSelected)
            checkboxVisibility.setEnabled(false);

        // visible is false for segment nodes of a track whose flags equal 1, as set in
        // buildItemTree, which hides this checkbox for them.
        if (!node.visible)
            checkboxVisibility.setVisibility(GONE);

        // States are set before the listeners are attached; otherwise setChecked would fire them
        // and toggle visibility or selection each time the popup opens.
        checkboxSelection.setChecked(isSelected);
        checkboxVisibility.setChecked(item.isExpanded());

        // The visibility listener ignores the new checked value and flips the tree item's own
        // state instead.
        checkboxVisibility.setOnCheckedChangeListener((v, b) -> onItemCheckChanged(viewHolder, item, position, v, b));
        checkboxSelection.setOnCheckedChangeListener((v, b) -> onSelectionChanged(node, checkboxVisibility, position, v, b));

        OptionsDialogMenu optionsDialogMenu = new OptionsDialogMenu(viewHolder.itemView.findViewById(R.id.iv_more), customView, 0);


        TextView tvArea = customView.findViewById(R.id.bt_area);
        // Area applies to whole tracks and single polylines, the two types showAreaDialog has a
        // formatter for.
        tvArea.setVisibility(node.overlay instanceof Track || node.overlay instanceof PolylineShape ? VISIBLE : GONE);
        if (trackMode && Aplicacion.instance.config.trackLocked)
            tvArea.setVisibility(GONE);
        tvArea.setOnClickListener(v -> onAreaClick(optionsDialogMenu, item, v));

        TextView tvStats = customView.findViewById(R.id.bt_stats);
        tvStats.setVisibility(node.overlay instanceof Track ? VISIBLE : GONE);
        tvStats.setOnClickListener(v -> onStatsClick(optionsDialogMenu, item, v));

        TextView tvGo = customView.findViewById(R.id.bt_go);
        tvGo.setOnClickListener(v -> onGoClick(optionsDialogMenu, item, v));

        View edit = customView.findViewById(R.id.bt_edit);
        // Folder nodes built by buildItemTree never get an overlay assigned, so only overlay rows
        // get the edit button.
        edit.setVisibility(node.overlay != null ? VISIBLE : GONE);
        edit.setOnClickListener(v -> onEditClick(optionsDialogMenu, item, position, v));

        View share = customView.findViewById(R.id.bt_share);
        if (trackMode && Aplicacion.instance.config.trackLocked)
            share.setVisibility(GONE);
        share.setOnClickListener(v -> onShareClick(optionsDialogMenu, item, v));

        View save = customView.findViewById(R.id.bt_save);
        if (trackMode && Aplicacion.instance.config.trackLocked)
            save.setVisibility(GONE);
        save.setOnClickListener(v -> onSaveClick(optionsDialogMenu, item, v));

        View distance = customView.findViewById(R.id.bt_dist);
        // The distance button leads to showOnMap, which needs a Track and an ActivityMap2 host, so
        // it is offered only for tracks in routes mode.
        distance.setVisibility(routesMode && node.overlay instanceof Track ? VISIBLE : GONE);
        distance.setOnClickListener(v -> onShowOnMapClick(optionsDialogMenu, item, v));

        optionsDialogMenu.show();
    }

    /**
     * Formats the area of a Track or PolylineShape row; any other overlay yields an empty detail
     * line under the heading text.
     */
    private void showAreaDialog(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem) {
        optionsDialogMenu.dismiss();
        String areaMessage =
                ((NodeData) treeItem.data).overlay instanceof Track ? AreaFormat.formatTrackArea((Track) ((NodeData) treeItem.data).overlay, false) :
                        (((NodeData) treeItem.data).overlay instanceof PolylineShape ? AreaFormat.formatSegmentArea((PolylineShape) ((NodeData) treeItem.data).overlay) : "");
        new AlertDialogBuilder.Builder(getContext())
                .setMessage(getString(R.string.calcula_area) + "\n" + areaMessage)
                .setPositiveButton(R.string.ok, null)
                .setTitle(R.string.qa_tol_areas2)
                .create().show();

    }

    /**
     * Flips visibility for the item and all its descendants, then updates the ancestors so folder
     * states follow their children. The whole data set is refreshed because any number of rows
     * above and below may have changed.
     */
    private void toggleRouteVisibility(RecyclerView.ViewHolder holder, TreeItem item, int position) {

        setVisibilityRecursive(item, !item.isExpanded());
        updateAncestors(item, !item.isExpanded());
        adapter.notifyDataSetChanged();
        // A waypoint toggled while the active mode's manager reports its overlay active also shows
        // a short warning message; the toggle itself has already been applied above.
        if (((NodeData) item.data).overlay instanceof MapOverlayItem) {
            if ((trackMode && trackManager.isOverlayActive()) ||
                    (routesMode && routeManager.isOverlayActive())) {
                Aplicacion.instance.showMessage(R.string.warn_global_vis_off, Toast.LENGTH_SHORT, 2);
            }
        }
    }

    /**
     * Builds the display tree under a hidden root and returns the root's children, one node per
     * track at level 1. A track having both segments and waypoints gets two folder nodes at level
     * 2 and their items at level 3; otherwise its polylines or markers hang directly under it at
     * level 2. Leaves are built on immutable empty lists, so they hold no children.
     */
    private List buildItemTree(List<Track> tracks) {
        // The placeholder counter runs across all tracks and both kinds: if the resource reads X,
        // a nameless polyline becomes "X 1" and a later nameless marker "X 2".
        String unnamed = getString(R.string.no_named) + " %d";
        NodeData rootNode = new NodeData();
        rootNode.title = "";
        TreeItem root = new TreeItem(null, new ArrayList<>(), "root", null, rootNode, "", false);
        int unnamedCount = 1;
        int trackCount = tracks.size();
        for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
            final Track track = tracks.get(trackIndex);
            NodeData dataNode = new NodeData();
            dataNode.checked = true;
            dataNode.overlay = track;
            dataNode.title = track.getBaseName();
            TreeItem itemTrack = new TreeItem(root, new ArrayList<>(), track.getBaseName(), null, dataNode, "", false);
            // A node's expanded flag stands for its visibility, so it is seeded from the overlay's
            // visibility.
            itemTrack.setExpanded(track.isVisible());
            itemTrack.setLevel(1);
            root.addChild(itemTrack);
            TreeItem itemSegments = itemTrack;
            // The two folders appear only when the track has both kinds; the same condition is
            // repeated for the waypoints folder below and both must agree.
            if (!track.getSegments().isEmpty() && !track.getMarkers().isEmpty()) {
                dataNode = new NodeData();
                // Segment nodes get visible false when track.flags is 1, which hides their
                // visibility checkbox in bindItemView.
                dataNode.visible = track.flags != 1;
                dataNode.title = Aplicacion.instance.getString(R.string.segments);
                // Create the child node with a reference to the parent node.
                itemSegments = new TreeItem(itemTrack, new ArrayList<>(), dataNode.title, null, dataNode, "", false);
                itemSegments.setExpanded(track.isVisible());
                itemSegments.setLevel(itemTrack.getLevel() + 1);
                itemTrack.addChild(itemSegments);
            }
            for (PolylineShape polyline : track.getSegments()) {
                dataNode = new NodeData();
                dataNode.visible = track.flags != 1;
                dataNode.title = polyline.getNameOrEmpty();
                dataNode.overlay = polyline;
                // Empty names fall back to the shared numbered placeholder.
                if (dataNode.title.isEmpty())
                    dataNode.title = String.format(unnamed, unnamedCount++);
                // Create the child node with a reference to the parent node.
                TreeItem itemPolyline;
                itemPolyline = new TreeItem(itemSegments, Collections.<TreeItem>emptyList(), dataNode.title, null, dataNode, "");
                itemPolyline.setExpanded(!polyline.hidden);
                itemPolyline.setLevel(itemSegments.getLevel() + 1);
                itemSegments.addChild(itemPolyline);
            }
            TreeItem itemMarkers = itemTrack;
            if (!track.getSegments().isEmpty() && !track.getMarkers().isEmpty()) {
                dataNode = new NodeData();
                dataNode.title = Aplicacion.instance.getString(R.string.waypoints);
                // Create the child node with a reference to the parent node.
                itemMarkers = new TreeItem(itemTrack, new ArrayList<>(), dataNode.title, null, dataNode, "", false);
                itemMarkers.setExpanded(track.isVisible());
                itemMarkers.setLevel(itemTrack.getLevel() + 1);
                itemTrack.addChild(itemMarkers);
            }
            for (MapOverlayItem mp : track.getMarkers()) {
                dataNode = new NodeData();
                dataNode.title = mp.getTitle();
                // Markers without a title use a non-empty alias first, then the numbered
                // placeholder.
                if (dataNode.title.isEmpty()) {
                    if (mp.alias != null && !mp.alias.isEmpty())
                        dataNode.title = mp.alias;
                    else
                        dataNode.title = String.format(unnamed, unnamedCount++);
                }
                dataNode.overlay = mp;
                TreeItem itemMarker = new TreeItem(itemMarkers, Collections.<TreeItem>emptyList(), dataNode.title, null, dataNode, "");
                itemMarker.setExpanded(!mp.isVisible());
                itemMarker.setLevel(itemMarkers.getLevel() + 1);
                itemMarkers.addChild(itemMarker);
            }
        }
        // Runs after the whole tree exists so folder states reflect their finished children.
        markChildrenChecked(root);
        return root.getChildren();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // routesMode is false when there are no arguments or no "routes" flag, so the fragment
        // defaults to track mode.
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.tweak_routes, container, false);
        routesMode = getArguments() != null && getArguments().getBoolean("routes");
        trackMode = !routesMode;
        if (!routesMode) {
            TextView title = layout.findViewById(R.id.title);
            title.setText(R.string.tweak_track);
        }
        recyclerView = layout.findViewById(R.id.list);

        // The adapter gets toggleRouteVisibility and bindItemView as callbacks, three folder
        // drawables, and a base colour chosen by theme.
        adapter = new TreeAdapter(getContext(), null, (holder, item, position) -> toggleRouteVisibility(holder, item, position), this::bindItemView, R.drawable.carpeta_cerrada, R.drawable.carpeta_abierta, R.drawable.carpeta_bloq, Aplicacion.instance.getResources().getColor(Aplicacion.instance.config.darkTheme ? R.color.base_d : R.color.base_l)) {

            @Override
            public TreeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each row is wrapped in NodeViewHolder so bindNode can reach its extra icons.
                return new NodeViewHolder(LayoutInflater.from(context).inflate(R.layout.item_multilevel_rv_ovelays, parent, false));
            }


            @Override
            public void bindNode(TreeViewHolder holder, TreeItem item, int position) {
                NodeViewHolder nodeHolder = (NodeViewHolder) holder;
                final Track track = ((NodeData) item.data).overlay instanceof Track ? (Track) ((NodeData) item.data).overlay : null;
                // Worked through De Morgan, the icon shows when the item is visible, or it is a
                // waypoint and the mode's manager reports its overlay active, or, in routes mode
                // only, it is a polyline and routeManager.isOverlayReady() is true. Example: a
                // hidden waypoint in track mode with the overlay active still shows the icon.
                boolean isAddVisible = !(routesMode
                        ? !item.isExpanded() &&
                                (!routeManager.isOverlayActive() || !(((NodeData) item.data).overlay instanceof MapOverlayItem)) &&
                                (!routeManager.isOverlayReady() || !(((NodeData) item.data).overlay instanceof PolylineShape))
                        : !item.isExpanded() &&
                                (!trackManager.isOverlayActive() || !(((NodeData) item.data).overlay instanceof MapOverlayItem)));

                nodeHolder.visibilityIcon.setVisibility(isAddVisible ? VISIBLE : GONE);
                // The delete icon marks tracks ticked for removal; onSelectionChanged refreshes
                // the row so this updates at once.
                nodeHolder.deleteIcon.setVisibility(track != null && RouteListFragment.this.items.contains(track) ? VISIBLE : GONE);

                // The background is cleared first because holders are recycled; a row reused from
                // a track would otherwise keep the track's frame.
                holder.itemView.setBackgroundResource(0);
                if (((NodeData) item.data).overlay instanceof Track) {
                    holder.itemView.setBackgroundResource(Aplicacion.instance.config.darkTheme ? R.drawable.fondo_orux_recuadro_rojo_lt : R.drawable.fondo_orux_recuadro_rojo_dt);
                    holder.icon.setVisibility(VISIBLE);
                    holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.botones_file, Aplicacion.instance.config.iconTint));
                } else if (((NodeData) item.data).overlay instanceof PolylineShape) {
                    holder.icon.setVisibility(VISIBLE);
                    // Closed polylines use the polygon icon, open ones the line icon.
                    int icon = ((PolylineShape) ((NodeData) item.data).overlay).closed ? R.drawable.ic_poly : R.drawable.ic_line;
                    holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(icon, Aplicacion.instance.config.iconTint));
                } else {
                    if (((NodeData) item.data).overlay instanceof MapOverlayItem) {
                        holder.icon.setVisibility(VISIBLE);
                        holder.icon.setImageDrawable(DrawableUtils.getTintedDrawable(R.drawable.ic_wpt, Aplicacion.instance.config.iconTint));
                    }
                }
            }

        };
        adapter.setTreeMode(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Track mode shows just the current track, wrapped in a one-item list so buildItemTree
        // handles both modes the same way.
        List chachita = buildItemTree(routesMode ? routeManager.getRoutes() : ListUtil.singletonList(trackManager.getCurrentTrack()));
        adapter.setItems(chachita);

        ImageButton ibAdd = layout.findViewById(R.id.ib_add);
        ibAdd.setOnClickListener(v -> onAddClick(v));
        ibAdd.setVisibility(routesMode ? VISIBLE : GONE);
        ImageButton ibClean = layout.findViewById(R.id.ib_clean);
        ibClean.setOnClickListener(v -> onCleanClick(v));
        // Clean is enabled in routes mode when routes exist, and in track mode when the current
        // track has a location and is not locked.
        ibClean.setEnabled((routesMode && routeManager.hasRoutes()) || (trackMode && trackManager.getCurrentTrack().hasLocation() && !Aplicacion.instance.config.trackLocked));

        ImageButton ibWpt = layout.findViewById(R.id.ib_hide_wpt);
        ibWpt.setOnClickListener(v -> onHideWaypointsClick(v));
        // Both hide buttons follow the hideVisibilityButtons setting in either mode.
        ibWpt.setVisibility(Aplicacion.instance.config.hideVisibilityButtons ? GONE : VISIBLE);
        ImageButton ibPth = layout.findViewById(R.id.ib_hide_path);
        ibPth.setOnClickListener(v -> onHidePathsClick(v));
        ibPth.setVisibility(Aplicacion.instance.config.hideVisibilityButtons ? GONE : VISIBLE);
        return layout;
    }


    /**
     * Changes made in the list are committed here; the recyclerView check skips the commit if the
     * view was never created. In routes mode the selected tracks are removed; in track mode any
     * selection clears the current track, the only track the list holds. applyChanges runs
     * afterwards in both cases so the removals are included.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface di) {
        super.onDismiss(di);
        if (recyclerView != null) {
            if (routesMode) {
                if (!items.isEmpty())
                    routeManager.removeRoutes(items);
                routeManager.applyChanges();
            } else {
                if (!items.isEmpty())
                    trackManager.clearTrack();
                trackManager.applyChanges();
            }
        }
    }

    /**
     * Add is visible only in routes mode; it goes through showDeleteDialog with the route-loading
     * action.
     */
    private void onAddClick(View v) {
        showDeleteDialog(R.string.qa_route_load4, R.id.nav_carga_r, true);
    }

    /**
     * Routes mode goes through showDeleteDialog; track mode runs the track-delete action on the
     * host activity at once and closes the dialog, so the host must be a
     * MiSherlockFragmentActivity or the cast fails.
     */
    private void onCleanClick(View v) {
        if (routesMode)
            showDeleteDialog(R.string.qa_track_remove, R.id.nav_route_del, true);
        else {
            ((MiSherlockFragmentActivity) getActivity()).onAction(R.id.nav_track_del, null);
            dismiss();
        }
    }


    /**
     * The prompt follows the current state: when routeManager reports waypoints hidden the show
     * prompt is used, else the hide prompt; track mode makes the same choice from
     * trackManager.isOverlayActive().
     */
    private void onHideWaypointsClick(View v) {
        if (routesMode)
            showDeleteDialog(routeManager.areWaypointsHidden() ? R.string.qa_ask_show_wpts : R.string.qa_ask_hide_wpts, R.id.nav_hide_wpt, false);
        else
            showDeleteDialog(trackManager.isOverlayActive() ? R.string.qa_ask_show_wpts_tk : R.string.qa_ask_hide_wpts_tk, R.id.nav_hide_wpt_tk, false);
    }

    /**
     * The prompt is chosen from routeManager.isOverlayReady(): true picks the show-paths text,
     * false the hide-paths text.
     */
    private void onHidePathsClick(View v) {
        showDeleteDialog(routeManager.isOverlayReady() ? R.string.qa_show_paths2 : R.string.qa_hide_paths2, R.id.button_hide_route, false);
    }


    /**
     * which must be a valid index into TrackShareUtils.WRITERS, whose entries line up with
     * ExportUtils.fullExportFormats; the file goes to the configured export folder.
     */
    private static void saveTrackWithFormat(@NonNull final Track track, @NonNull final DialogInterface
            d, final int which) {
        ExportUtils.exportTrackAsync(track, false, TrackShareUtils.WRITERS[which], Aplicacion.instance.config.exportFolder, false, true, false, true);
    }

    /**
     * Wraps the one track in a list so the multi-track sharing routine can be reused; which is
     * passed on as the chosen format index.
     */
    private static void shareTrackWithFormat(@NonNull final Track track, @NonNull final
    DialogInterface d, final int which) {
        TrackShareUtils.processTracksAsync(ListUtil.singletonList(track), which, false, false);
    }

    /**
     * These click handlers adapt view listeners to the row actions and ignore the clicked View.
     */
    private void onAreaClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        showAreaDialog(optionsDialogMenu, treeItem);
    }

    private void onStatsClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        openStats(optionsDialogMenu, treeItem);
    }

    private void onGoClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        moveMapToNode(optionsDialogMenu, treeItem);
    }

    private void onEditClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, int position, View view) {
        deleteNode(optionsDialogMenu, treeItem, position);
    }
    private void onShareClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        showShareFormatDialog(optionsDialogMenu, treeItem);
    }

    private void onSaveClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        showSaveFormatDialog(optionsDialogMenu, treeItem);
    }

    private void onShowOnMapClick(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem, View view) {
        showOnMap(optionsDialogMenu, treeItem);
    }

    /**
     * isChecked is ignored: the toggle flips from the tree item's own state, so the checkbox must
     * match isExpanded when the popup is built.
     */
    private void onItemCheckChanged(RecyclerView.ViewHolder holder, TreeItem treeItem, int position, CompoundButton buttonView, boolean isChecked) {
        toggleRouteVisibility(holder, treeItem, position);
    }

    /**
     * Reached only for Track rows, since the selection checkbox is hidden for other overlays, so
     * the cast holds. Selecting a track locks its visibility checkbox, and the row refresh lets
     * bindNode show or hide the delete icon.
     */
    private void onSelectionChanged(NodeData data, CheckBox checkboxVisibility, int position, CompoundButton buttonView, boolean isChecked) {
        final Track track = (Track) data.overlay;
        if (isChecked) {
            items.add(track);
            checkboxVisibility.setEnabled(false);
        } else {
            items.remove(track);
            checkboxVisibility.setEnabled(true);
        }
        adapter.notifyItemChanged(position);
    }

    /**
     * Reached only for Track rows in routes mode; the host activity must be ActivityMap2, which
     * opens the route dialog for the track.
     */
    public final void showOnMap(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem) {
        optionsDialogMenu.dismiss();
        final Track track = (Track) ((NodeData) treeItem.data).overlay;
        if (getActivity() != null) {
            ((ActivityMap2) getActivity()).showRouteDialog(track);
        }
    }


    /**
     * The track reaches ActivityStats through the application object under the key
     * "track_seg_stats", not through the Intent's extras. Only Track rows show the stats button,
     * so the cast holds.
     */
    public final void openStats(OptionsDialogMenu optionsDialogMenu, TreeItem treeItem) {
        optionsDialogMenu.dismiss();
        final Track track = (Track) ((NodeData) treeItem.data).overlay;
        final Intent intent = new Intent(getActivity(), ActivityStats.class);
        Aplicacion.instance.putExtra("track_seg_stats", track);
        if (getActivity() != null)
            getActivity().startActivity(intent);
    }


}
