/*
 * Shows the stored caches as a selectable grid and lets the user load, sort, filter, search,
 * import, share, delete, edit and return chosen ids to the caller. onCreate reads the origin
 * coordinates and starts loadCaches on aplicacion.mainExecutor; loadCaches builds CacheItems with
 * precomputed distance and date text, then posts onCachesLoaded, which fills allItems, copies it
 * into displayedItems, wires the adapter, grid layout and touch helper, and applies the saved
 * sort. allItems keeps every loaded item while the adapter shows displayedItems, which search,
 * sort, drag and the checkboxes work on. Toolbar buttons, popup options and menu items lead to
 * handleAction, onActionItemClick or onOptionsItemSelected, and most of them ignore input until
 * loaded is true. Database work runs on the executor and hands results back through handler.post
 * or runOnUiThread, whose callbacks first check destroyed and isFinishing.
 */
package com.obdera.oruxmaps.actividades;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import unnamed.AlertDialog2;
import unnamed.AlertDialogBuilder;
import unnamed.AppFonts;
import unnamed.ListPopup;
import unnamed.PopupMenuItem;
import unnamed.BaseDialogFragment;
import unnamed.ChoiceDialog;
import unnamed.CustomDialog;
import unnamed.DistanceFormatter;
import unnamed.DrawableUtils;
import unnamed.ExportUtils;
import unnamed.FileUtils;
import unnamed.GeocachePoi;
import unnamed.GeoPoint;
import unnamed.GeoUtils;
import unnamed.LocationService;
import unnamed.MapOverlayItem;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.ShowcaseText;
import unnamed.ThemedContext;
import unnamed.TrackImporter;
import unnamed.TrackNameCache;
import unnamed.TrackRepository;
import unnamed.TrackShareUtils;
import unnamed.WaypointListViews;
import unnamed.WptFilterUtils;

public class ActivityCaches extends MiSherlockFragmentActivity {

	/**
	 * Carries the results of loadCaches and loadFiles back to onCachesLoaded and onCachesImported.
	 */
	public final Handler handler = new ActivityHandler(this);
    /**
     * Every cache loaded or imported; displayedItems is rebuilt as a copy of it, in this list's
     * order, on load, import, reset (action 16) and bulk delete.
     */
    public final ArrayList<CacheItem> allItems = new ArrayList<>();
	/**
	 * Null until onCachesLoaded runs; onNewIntent and onDestroy check for null, other callers rely
	 * on the loaded guard.
	 */
	public ArrayList<CacheItem> displayedItems;
	/**
	 * Index in displayedItems of the row whose popup menu was opened last, or -1; saved in
	 * onSaveInstanceState and reset to -1 when out of range after a reload.
	 */
	public int selectedPosition = -1;
	public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
	public View progressView;
	/**
	 * 0 name, 1 date, 2 code, 3 distance, as mapped in sortItems; sortReversed reverses the list
	 * after the comparator runs, and both are stored in preferences.
	 */
	public int sortMode;
	public boolean sortReversed;
	public ListPopup actionMenu;

	/**
	 * Origin taken from the "lat"/"lon" intent extras (0 when absent); every distance shown is
	 * measured from this point.
	 */
	public double originLat, originLon;
	/**
	 * Cleared when loading starts and set in onCachesLoaded; handleAction, onOptionsItemSelected
	 * and edit results do nothing while it is false.
	 */
	public boolean loaded;
    /**
     * Current grid span: read from resources on load and on configuration change, and forced to 1
     * by the first drag.
     */
    public int columnCount;

	/**
	 * Pairs a GeocachePoi with its display strings, computed once at load, import or refresh so
	 * binding does no formatting; selected holds the checkbox state on the item, not the view, so
	 * it survives row recycling.
	 */
	public static class CacheItem implements WptFilterUtils.WptItem {
		public GeocachePoi wpt;
		public String date, distanceText;
		public double distance;
		public boolean selected;

		@Override
		public String getType() {
			// Every cache item reports the empty string as its type.
			return "";
		}

		@Override
		public MapOverlayItem getWaypoint() {
			return wpt;
		}

		@Override
		public boolean isSelected() {
			return selected;
		}

		@Override
		public double getDistance() {
			return distance;
		}
	}

	public class CacheAdapter extends RecyclerView.Adapter<CacheAdapter.CacheViewHolder> {

        public class CacheViewHolder extends RecyclerView.ViewHolder {
            public CacheViewHolder(View view) {
                super(view);
            }
        }

        @NonNull
        @Override
        public CacheViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View view = LayoutInflater.from(ActivityCaches.this).inflate(R.layout.cacheslist, parent, false);
            return new CacheViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CacheViewHolder holder, final int position) {
            bindItemView(position, holder.itemView);
            // The position is read when the click happens rather than captured at bind time, so
            // moves and removals after binding still open the menu for the right row.
            holder.itemView.setOnClickListener(v -> onItemClick(holder.getBindingAdapterPosition(), v));
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }

        /**
         * Fills a reused row view from displayedItems.get(position), overwriting every field and
         * listener left over from the row's previous item.
         */
        public void bindItemView(int position, View cacheItemView) {
            TextView tv1 = cacheItemView.findViewById(R.id.NombreTrack);
            tv1.setTypeface(AppFonts.typeface);

            ImageView fechaImg = cacheItemView.findViewById(R.id.FechaImg);
            TextView fechaTrack = cacheItemView.findViewById(R.id.FechaTrack);
            TextView tv5 = cacheItemView.findViewById(R.id.DistTrack);
            TextView idGeo = cacheItemView.findViewById(R.id.idGeo);
            ImageView imageView = cacheItemView.findViewById(R.id.ll);

            final CacheItem item = displayedItems.get(position);

            tv1.setText(item.wpt.getTitle());
            if (item.wpt.getDate() != null) {
                fechaImg.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the layout, unlike GONE.
                fechaImg.setVisibility(View.INVISIBLE);
            }
            fechaTrack.setText(item.date);
            tv5.setText(item.distanceText);
            idGeo.setText(item.wpt.getCacheCode());
            CheckBox cb = cacheItemView.findViewById(R.id.checkBox);
            cb.setTag(item);
            // The old listener must be removed first; otherwise setChecked on a recycled view
            // would fire it and overwrite selected on the item the view showed before.
            cb.setOnCheckedChangeListener(null);
            cb.setChecked(item.selected);
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                CacheItem it = (CacheItem) buttonView.getTag();
                if (it != null) {
                    it.selected = isChecked;
                }
            });
            // rellenat datos
            if (item.wpt.getImageUri() != null) {
                // Glide shows the cache drawable while the image loads; items without an image get
                // the same drawable directly.
                Glide.with(ActivityCaches.this).load(Uri.parse(item.wpt.getImageUri())).placeholder(R.drawable.wpts_cache).into(imageView);
            } else {
                imageView.setImageResource(R.drawable.wpts_cache);
            }
            cacheItemView.setTag(item);
        }

        public final void onItemClick(int position, View v) {
            showItemMenu(v, position);
        }

        /**
         * The first drag while the grid has more than one column only switches to a single column
         * and moves nothing; later drags shift the item by adjacent swaps, e.g. moving 1 to 4
         * swaps (1,2), (2,3), (3,4), so items 2 to 4 each move up one. Only displayedItems is
         * reordered.
         */
        public void onItemMoved(int sourcePosition, int targetPosition) {
            if (columnCount > 1) {
                columnCount = 1;
                layoutManager.setSpanCount(columnCount);
                return;
            }
            if (sourcePosition < targetPosition) {
                for (int i = sourcePosition; i < targetPosition; i++) {
                    Collections.swap(displayedItems, i, i + 1);
                }
            } else {
                for (int i = sourcePosition; i > targetPosition; i--) {
                    Collections.swap(displayedItems, i, i - 1);
                }
            }
            notifyItemMoved(sourcePosition, targetPosition);
        }

        /**
         * Called from a swipe; the dialog is not cancelable, so one of the two buttons always
         * runs: yes deletes the row, no redraws it back into place.
         */
        public void showDeleteConfirm(final RecyclerView.ViewHolder holder, int direction) {
            new AlertDialogBuilder.Builder(holder.itemView.getContext())
                    .setTitle(R.string.delete_wps)
                    .setType(3)
                    .setPositiveButton(R.string.yes, (dialog, which) -> onDeleteConfirmed(holder, dialog, which))
                    .setNegativeButton(R.string.no, (dialog, which) -> onDeleteCancelled(holder, dialog, which))
                    .setCancelable(false)
                    .create()
                    .show();
        }

        public final void onDeleteConfirmed(final RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {
            // Position is read when the user confirms, since the list may have changed while the
            // dialog was open.
            int pos = holder.getBindingAdapterPosition();
            final CacheItem item = displayedItems.get(pos);
            if (item != null && item.wpt != null) {
                // CacheItem does not override equals, so both removals match this exact instance.
                allItems.remove(item);
                displayedItems.remove(item);
                notifyItemRemoved(pos);
                // The list and view are updated first; the repository delete by trackId follows on
                // the executor.
                aplicacion.mainExecutor.execute(() -> { //eliminar en bbdd en segundo plano
                    TrackRepository.removeTrackById(item.wpt.trackId);
                });
            }
        }

        public final void onDeleteCancelled(RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {
            // Rebinding the row brings back the view the swipe moved out.
            notifyItemChanged(holder.getBindingAdapterPosition());
        }
    }

	/**
	 * Panel of action buttons opened from the toolbar navigation icon; onOptionClick reads the
	 * clicked view's tag as an action code and passes it to ActivityCaches.handleAction.
	 */
	public static class OptionsDialog extends BaseDialogFragment {

        public final View.OnClickListener clickListener;

        /**
         * Fragments need a public no-argument constructor to be re-created, and the listener must
         * exist before onCreateView binds the buttons.
         */
        public OptionsDialog() {
            // Inicializa clickListener en el constructor
            clickListener = v -> {
                onOptionClick(v);
            };
        }

        private void onOptionClick(View v) {
            // dismissAllowingStateLoss avoids the exception plain dismiss throws once the
            // activity's state has been saved.
            dismissAllowingStateLoss();
            Object tag = v.getTag();
            ActivityCaches activity = (ActivityCaches) getActivity();
            // getActivity is null when the fragment is detached.
            if (activity == null || tag == null) return;
            activity.handleAction((Integer) tag);
        }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Aplicacion aplicacion = Aplicacion.instance;
			// Inflates with the app theme wrapped around the application context rather than the
			// activity context.
			Context c = new ThemedContext(aplicacion, aplicacion.config.themeResId);
			LayoutInflater li = LayoutInflater.from(c);
			View v = li.inflate(R.layout.botones_geolist, container, false);
			// Codes follow handleAction: 3 delete selected, 5 return selected, 2 export, 20
			// import, 19 web map, 15 search, 17 filter, 18 sort; the help button passes
			// R.id.menu_help, handled in the default branch.
			bindButton(v, R.id.bt_eliminar, 3, clickListener);
			bindButton(v, R.id.bt_ver_mapa, 5, clickListener);
			bindButton(v, R.id.bt_exportar, 2, clickListener);
			bindButton(v, R.id.bt_import, 20, clickListener);
			bindButton(v, R.id.bt_misc, 19, clickListener);
			bindButton(v, R.id.bt_buscar, 15, clickListener);
			bindButton(v, R.id.bt_filtrar, 17, clickListener);
			bindButton(v, R.id.bt_ordenar, 18, clickListener);
			bindButton(v, R.id.bt_help, R.id.menu_help, clickListener);
			return v;
		}

    }

    // Atributos relacionados con los resultados de actividad
    private static final int RESULT_DELETE = 696;

    /**
     * The field is nulled in finally so a popup whose dismiss failed is not dismissed again later.
     */
    private void dismissActionMenu() {
        if (actionMenu != null) {
            try {
                actionMenu.dismiss();
            }
            catch (Exception e) {
                Log.e("oruxmaps-->", "error dismiss Qa");
            }
            finally {
                actionMenu = null;
            }
        }
    }

    /**
     * Clears loaded so actions are ignored until results arrive; savedInstanceState travels with
     * the load so the selected position can be restored afterwards.
     */
    private void loadCachesAsync(Bundle savedInstanceState) {
        loaded = false;
        aplicacion.mainExecutor.submit(() -> loadCaches(savedInstanceState));
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void onCachesLoaded(ArrayList<CacheItem> items, Bundle savedInstanceState) {
        // By the time the post runs the activity may already be closing.
        if (destroyed || isFinishing()) return;
        loaded = true;
        allItems.addAll(items);
        // A separate copy, so sorting, filtering and dragging displayedItems never reorder
        // allItems.
        displayedItems = new ArrayList<>(allItems);

        if (null != savedInstanceState) {
            selectedPosition = savedInstanceState.getInt("wptSelected");
        }
        // A restored position past the end, e.g. 12 when only 10 items loaded, is dropped.
        if (selectedPosition >= displayedItems.size()) {
            selectedPosition = -1;
        }

        // Crear un adaptador para el RecyclerView
        CacheAdapter adapter = new CacheAdapter();
        recyclerView.setAdapter(adapter);

        // Configurar el LayoutManager
        columnCount = getResources().getInteger(R.integer.grid_column_count);
        // The column count comes from resources, so it can differ by screen configuration.
        layoutManager = new GridLayoutManager(ActivityCaches.this, columnCount); // Esto divide la vista en columns
        recyclerView.setLayoutManager(layoutManager);

        // Configurar el ItemTouchHelper para manejar el deslizamiento
        ItemTouchHelper itemTouchHelperDrag = new ItemTouchHelper(new SwipeCallback(ActivityCaches.this, ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, adapter));
        itemTouchHelperDrag.attachToRecyclerView(recyclerView);

        SharedPreferences sp = PreferenceStore.getPreferences();
        sortMode = sp.getInt("_geosortmode", 1);
        // Mode defaults to 1 (date) and the reverse flag defaults to true only for that mode;
        // sortItems writes both back.
        sortReversed = sp.getBoolean("_geosm_i", sortMode == 1);
        sortItems(sortMode, sortReversed);

        // Fades the progress view out and the list in once the data is ready.
        progressView.startAnimation(AnimationUtils.loadAnimation(ActivityCaches.this, android.R.anim.fade_out));
        progressView.setVisibility(View.GONE);
        recyclerView.startAnimation(AnimationUtils.loadAnimation(ActivityCaches.this, android.R.anim.fade_in));
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the executor and waits for application startup before reading the repository; every
     * item in category 2 must be a GeocachePoi, or the cast throws.
     */
    public final void loadCaches(final Bundle savedInstanceState) {
        aplicacion.waitForStartup();
        if (destroyed || isFinishing()) return;
        List<MapOverlayItem> items = TrackRepository.findTracksByCategory(2, false);
        ArrayList<CacheItem> newItems = new ArrayList<>(items.size());
        if (items.isEmpty()) {
            // With no caches only a toast shows; the empty list is still posted, so the progress
            // view hides and loaded becomes true.
            safeToast(R.string.no_caches, 2);
        }
        else {
            for (GeoPoint item : items) {
                CacheItem ci = new CacheItem();
                ci.wpt = (GeocachePoi) item;

                // Null codes become "" so compareByCode can call compareToIgnoreCase without a
                // null check.
                if (ci.wpt.getCacheCode() == null) ci.wpt.setCacheCode("");
                double d = GeoUtils.distanceBetween(originLat, originLon, item.latitude, item.longitude);
                ci.distanceText = DistanceFormatter.format(d);
                ci.distance = d;
                if (ci.wpt.getDate() != null) {
                    // Fixed-width, most-significant-first fields let compareByDateDesc compare
                    // dates as plain strings; undated items get "", which sorts after any dated
                    // item in descending order.
                    ci.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", ci.wpt.getDate()).toString();
                }
                else ci.date = "";
                newItems.add(ci);
                // Stops mid-loop when the activity goes away; nothing is posted then.
                if (destroyed || isFinishing()) return;
            }
        }

        // Reversed, so the repository's last item is shown first before any sort.
        Collections.reverse(newItems);
        handler.post(() -> onCachesLoaded(newItems, savedInstanceState));
    }

    /**
     * Runs on the executor from exportCurrent: re-reads the full record by trackId and hands it to
     * the UI thread.
     */
    public final void loadWptDetailAsync(CacheItem cacheItem) {
        final MapOverlayItem poi = TrackRepository.findTrack(cacheItem.wpt.trackId, false);
        runOnUiThread(() -> showWptDetail(poi, cacheItem));
    }

    /**
     * Dismisses the progress dialog opened by exportCurrent before the null check, so it closes
     * even when no record was found.
     */
    public final void showWptDetail(MapOverlayItem poi, CacheItem cacheItem) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (poi == null) return;
        ScrollView scrollWpt = new ScrollView(this); // General Container
        LinearLayout llWpt = new LinearLayout(this); //container of waypoints
        llWpt.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scrollWpt.addView(llWpt);
        View vWptReport = WaypointListViews.createReportView(this, poi, 0, cacheItem.distanceText, Double.NaN, null);
        llWpt.addView(vWptReport);
        new CustomDialog.Builder(ActivityCaches.this)
                .setView(scrollWpt)
                .setCancelable(true)
                .setPositiveButton(R.string.ok, null)
                .create().show();
    }

    /**
     * Layout click handler that acts like the home button, so it does nothing until loading
     * finishes.
     */
    public void goBack(View v){
        handleAction(android.R.id.home);
    }

    //#################### IMPORTAR
    public final void importFilesAsync(final String[] filesArray) {
        aplicacion.mainExecutor.submit(() -> loadFiles(filesArray));
    }

    /**
     * Runs on the executor: parses each path or URI string, skips files that yield nothing, sets
     * zoomLevel 2 on each parsed item and passes a copy of the list to
     * TrackRepository.removeTrackList, then builds CacheItems the same way loadCaches does,
     * without reversing.
     */
    public final void loadFiles(final String[] filesArray) {
		ArrayList<CacheItem> newItems = new ArrayList<>();
        for (String file : filesArray) {
            ArrayList<GeocachePoi> cshotlist = TrackImporter.readTrackFile(file);
            if (cshotlist.isEmpty()) continue;
            for (GeocachePoi g : cshotlist) { // la categoria es 2 de caches
                g.zoomLevel = 2;
            }
            TrackRepository.removeTrackList(new ArrayList<>(cshotlist));
            // convertir a mis estructuras
            for (GeocachePoi cacheshot : cshotlist) {
                CacheItem ci = new CacheItem();
                ci.wpt = cacheshot;
                if (ci.wpt.getCacheCode() == null) ci.wpt.setCacheCode("");
                double d = GeoUtils.distanceBetween(originLat, originLon, cacheshot.latitude, cacheshot.longitude);
                ci.distanceText = DistanceFormatter.format(d);
                ci.distance = d;
                if (cacheshot.getDate() != null) {
                    ci.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", cacheshot.getDate()).toString();
                }
                else ci.date = "";
                newItems.add(ci);
            }
		}
        // The result is posted even when no file yielded items; then "no caches" shows instead of
        // the success toast.
        handler.post(() -> onCachesImported(newItems));
	}

    @SuppressLint("NotifyDataSetChanged")
    public final void onCachesImported(ArrayList<CacheItem> newItems) {
        if (destroyed || isFinishing()) return;
        // The toast always shows; the items are merged only once the initial load has finished.
        safeToast(newItems.isEmpty() ? R.string.no_caches : R.string.msg_cache_ok, 1);
        if (loaded){
            // Imported items go to the front, and displayedItems is rebuilt from allItems,
            // dropping any search filter and sort order.
            allItems.addAll(0, newItems);
            displayedItems = new ArrayList<>(allItems);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    //#################### COMPARADORES ####################
    public static int compareByName (CacheItem c1, CacheItem c2) {
        // Case-insensitive comparison of titles.
        return c1.wpt.getTitle().compareToIgnoreCase(c2.wpt.getTitle());
    }
    public static int compareByDateDesc (CacheItem c1, CacheItem c2) {
        // Arguments are swapped to get newest first; see the date format in loadCaches.
        return c2.date.compareToIgnoreCase(c1.date);
    }
    public static int compareByCode (CacheItem c1, CacheItem c2) {
        // Relies on the non-null code set when items are built.
        return c1.wpt.getCacheCode().compareToIgnoreCase(c2.wpt.getCacheCode());
    }
    public static int compareByDistance (CacheItem c1, CacheItem c2) {
        // Ascending, nearest first.
        return Double.compare(c1.distance, c2.distance);
    }

    //#################### COMPARTIR ####################
    public final void shareSelected() {
        // Only selected items that are currently displayed are shared; selected items hidden by a
        // search are left out.
        final ArrayList<Long> ids = new ArrayList<>();
        for (CacheItem c : displayedItems) {
            if (c.selected) {
                ids.add(c.wpt.trackId);
            }
        }
        // ExportUtils hands its result list to showShareDialog, which asks for confirmation before
        // sharing.
        ExportUtils.exportWaypoints(this, ids, false, false, list -> showShareDialog((List<Long>) list));
    }

    public void showShareDialog(List<Long> ids) {
        MessageDialog nv = MessageDialog.create(R.string.options, R.string.share_wpts, true);
        nv.setPositiveListener(() -> shareWaypoints(ids));
        nv.show(getSupportFragmentManager(), "dialog_share", true);
    }

    public static void shareWaypoints(List<Long> waypointsId) {
        // Nothing is shared when the export produced no list.
        if (waypointsId == null) return;
        TrackShareUtils.shareTracks(waypointsId, false);
    }

    //#################### HELP - BUSQUEDA ####################
    private void showHelp() {
        // Three-step tour over the select-all, unselect-all and invert toolbar items.
        MaterialShowcaseSequence mSequence = new MaterialShowcaseSequence(this);
        mSequence.setConfig(ShowcaseText.createConfig(this));
        String exit = getString(R.string.exit2);
        String next = getString(R.string.next);
        String title = getString(R.string.title_button_wpt);
        mSequence.c(findViewById(R.id.menu_sel_all), title, getString(R.string.h_check_all), next, exit);
        mSequence.c(findViewById(R.id.menu_unsel_all), title, getString(R.string.h_uncheck_all), next, exit);
        mSequence.c(findViewById(R.id.menu_invert), title, getString(R.string.h_invert_sel), next, exit);
        mSequence.start();
    }

    /**
     * Keeps items whose title contains the query, ignoring case under the app locale, e.g. "lake"
     * matches "Blue Lake Trail"; a null query returns the same list instance, otherwise a new
     * list.
     */
    public final ArrayList<CacheItem> filterByQuery(ArrayList<CacheItem> items, String query) {
        Locale locale = Aplicacion.currentLocale;
        if (query != null) {
            ArrayList<CacheItem> tmp = new ArrayList<>();
            query = query.toLowerCase(locale);
            for (CacheItem item : items) {
                if (item.wpt.getTitle().toLowerCase(locale).contains(query)) {
                    tmp.add(item);
                }
            }
            items = tmp;
        }
        return items;
    }

    /**
     * Checks displayedItems only, so a selection hidden by a search does not count.
     */
    public final boolean hasSelection() {
        for (CacheItem c : displayedItems) {
            if (c.selected) return true;
        }
        return false;
    }

    /**
     * The switch assignment records the mode; an unknown mode skips sorting, but the reverse flag
     * is still applied and both values are saved. With the default mode 1 and reverse true,
     * newest-first becomes oldest-first, with undated items at the top.
     */
    public final void sortItems(int mode, boolean reverse) {
        Comparator<CacheItem> comparator = null;
        switch (sortMode = mode) {
            case 0:
                comparator = ActivityCaches::compareByName;
                break;
            case 1:
                comparator = ActivityCaches::compareByDateDesc;
                break;
            case 2:
                comparator = ActivityCaches::compareByCode;
                break;
            case 3:
                comparator = ActivityCaches::compareByDistance;
                break;
        }
        if (comparator != null) displayedItems.sort(comparator);
        if (sortReversed = reverse) Collections.reverse(displayedItems);
        PreferenceStore.getPreferences().edit().putBoolean("_geosm_i", reverse)
                .putInt("_geosortmode", mode)
                .apply();
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Returns the trackIds of selected displayed items as a long[] "wpts" extra with RESULT_DELETE
     * and closes; with nothing selected it only shows a toast.
     */
    public final void returnSelected() {
        final ArrayList<Long> ids = new ArrayList<>();
        for (CacheItem c : displayedItems) {
            if (c.selected) {
                ids.add(c.wpt.trackId);
            }
        }
        if (!ids.isEmpty()) {
            long[] idsArray = new long[ids.size()];
            for (int i = 0; i < idsArray.length; i++) {
                idsArray[i] = ids.get(i);
            }
            getIntent().putExtra("wpts", idsArray);
            setResult(RESULT_DELETE, getIntent());
            finish();
        }
        else safeToast(R.string.nada_selec, 2);
    }

    /**
     * Records the row so onActionItemClick knows which item it acts on; each option's value is its
     * index in the string array: 0 export detail, 1 edit, 2 return this item, others just close.
     */
    public final void showItemMenu(View anchorView, int position) {
        selectedPosition = position;
        actionMenu = new ListPopup(anchorView);
        View.OnClickListener clickListener = this::onActionItemClick;
        String[] options = getResources().getStringArray(R.array.entries_list_wpt_select5);
        for (int i = 0; i < options.length; i++) {
            PopupMenuItem item = new PopupMenuItem();
            item.setTitle(options[i]);
            item.setListener(clickListener);
            item.setValue(i);
            actionMenu.addItem(item);
            actionMenu.setGravity(3);
        }
        actionMenu.show();
    }

    public final void onActionItemClick(View v) {
        // Guards against a row that was removed after the menu opened.
        if (selectedPosition == -1 || selectedPosition >= displayedItems.size()) return;
		int type = (int) ((PopupMenuItem)v.getTag()).getValue();
		switch (type) {
			case 0:
                dismissActionMenu();
				exportCurrent();
				break;

			case 1: // edit wpt
                dismissActionMenu();
				Intent intent = new Intent(this, ActivityWptCreation.class);
				intent.putExtra("poi_id", displayedItems.get(selectedPosition).wpt.trackId);
				intent.putExtra("isCache", true);
				// Request 9 is matched in onActivityResult to refresh the edited item.
				startActivityForResult(intent, 9);
				break;
			case 2:// return one wpt
                dismissActionMenu();
				// Same result format as returnSelected, with a single id.
				long[] ids = new long[1];
				ids[0] = displayedItems.get(selectedPosition).wpt.trackId;
				getIntent().putExtra("wpts", ids);
				setResult(RESULT_DELETE, getIntent());
				finish();
                break;
            default:
                dismissActionMenu();
                break;
		}
    }

	/**
	 * Shows a progress dialog and loads the full record on the executor; showWptDetail closes it.
	 */
	public final void exportCurrent() {
        final CacheItem cacheItem = displayedItems.get(selectedPosition);
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.execute(() -> loadWptDetailAsync(cacheItem));
    }

    /**
     * Codes here are local to this method: 15 delete the menu row, 14 delete selected, 13 sort, 11
     * share, 12 filter.
     */
    private void showActionDialog(int action) {
        if (action == 15) {
            new AlertDialog2(this, 3, false)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado))
                    .setCancelVisible(true)
                    .setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated)
                    .setConfirmButton(getString(R.string.yes), this::deleteCurrent)
                    .show();
        }
        else if (action == 14) {
            new AlertDialog2(this, 3, false)
                    .setTitle(getString(R.string.delete))
                    .setMessage(getString(R.string.confirma_borrado))
                    .setCancelVisible(true)
                    .setCancelButton(getString(R.string.no), AlertDialog2::dismissAnimated)
                    .setConfirmButton(getString(R.string.yes), this::deleteSelected)
                    .show();
        }
        else if (action == 13) {
            // Row 0 labels the normal order and row 1 the reversed order, one column per sort mode
            // in sortMode order; the choice callback passes mode and reverse to sortItems.
            String[][] opts = new String[][]{
                    {getString(R.string.a_to_z), getString(R.string.rec_to_old), getString(R.string.a_to_z), getString(R.string.near_to_far)},
                    {getString(R.string.z_to_a), getString(R.string.old_to_rec), getString(R.string.z_to_a), getString(R.string.far_to_near)},
            };
            ChoiceDialog.show(this, getString(R.string.h_sort_wpts), getResources().getStringArray(R.array.entries_list_cache_sort), opts, sortMode, sortReversed, (s, r) -> sortItems(s, r));
        }
        else if (action == 11) {
            shareSelected();
        }
        else if (action == 12) {
            // The filter dialog gets both lists (raw casts, since CacheItem implements WptItem)
            // and calls resort afterwards.
            WptFilterUtils.dialog(this, new TrackNameCache(), "---", (List) allItems, (List) displayedItems, this::resort, new ArrayList<>(), false, false, false);
        }
    }

    /**
     * Reapplies the current mode and direction, e.g. after filtering.
     */
    public final void resort() {
        sortItems(sortMode, sortReversed);
    }

    public final void deleteCurrent(AlertDialog2 dialog) {
        dialog.dismissAnimated();
        // allItems is cleared by identity before the index removal, because that removal would
        // shift selectedPosition onto another item.
        TrackRepository.removeTrackInBackground(displayedItems.get(selectedPosition).wpt);
        allItems.remove(displayedItems.get(selectedPosition));
        displayedItems.remove(selectedPosition);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void deleteSelected(AlertDialog2 v) {
        v.dismissAnimated();
        final List<MapOverlayItem> wpts = new ArrayList<>();
        final List<CacheItem> items = new ArrayList<>();
        for (CacheItem c : displayedItems) {
            if (c.selected) {
                wpts.add(c.wpt);
                items.add(c);
            }
        }
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.mainExecutor.execute(() -> { //eliminar en bbdd en segundo plano
            TrackRepository.removeTracks(wpts);
            runOnUiThread(() -> removeWpts(items));
        });
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void removeWpts(List<CacheItem> items) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        allItems.removeAll(items);
        if (allItems.isEmpty()) setTitle(getString(R.string.no_wpts));
        displayedItems = new ArrayList<>(allItems);
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Dispatcher for toolbar dialog codes and the home id; every action is ignored until loading
     * has finished.
     */
    public final void handleAction(int action) {
        if (!loaded) return;
		switch (action) {
			case android.R.id.home:
				finish();
				break;
			case 2: //exportar
                // Export and delete need at least one selected displayed item.
                if (hasSelection()) showActionDialog(11);
                else safeToast(R.string.nada_selec);
                break;
			case 20: //importar
                // Request code 11 is handled in onActivityResult; the pattern matches the listed
                // extensions case-insensitively.
                FileUtils.openFilePicker(this, aplicacion.config.startDirectory, 11,
                        "(?si).*\\.(kml|kmz|loc|gpx|fit|tcx|txt|shp|osm|csv|geojson|jpeg|jpg|png|webp|gif|bmp)$", true);
                break;
			case 3: // eliminar
                if (hasSelection()) showActionDialog(14);
                else safeToast(R.string.nada_selec);
                break;
			case 5: // return selected
                returnSelected();
                break;
			case 15: // Searching
                onSearchRequested();
                break;
			case 16:
                // Clears any search result by showing every item again, in allItems order.
                displayedItems = new ArrayList<>(allItems);
                recyclerView.getAdapter().notifyDataSetChanged();
                break;
			case 17: // Filtering
                showActionDialog(12);
                break;
			case 18: // Ordering
                showActionDialog(13);
				break;
			case 19: //more options
                // Opens a web map around the last known location; a failure to start the viewer is
                // swallowed, and a missing location shows a toast.
                Location location = LocationService.getInstance().getLastKnownLocation(true);
                if (location != null) {
                    String uri = "https://www.geocaching.com/play/map?lat=" + location.getLatitude() + "&lng=" + location.getLongitude() + "&asc=true&sort=distance&st=" + location.getLatitude() + "+" + location.getLongitude() + "&ot=coords";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    try {
                        startActivity(intent);
                    } catch (Exception e) {
                    }
                } else safeToast(R.string.busca_cache_err);
                break;
			default:
				// The help id is compared here since the switch cases are plain integer constants.
				if (action == R.id.menu_help) showHelp();
				break;
		}
	}

    //#################### MENU ####################
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_wpt_l, menu);
        // Help is reached through the options dialog's help button instead.
        menu.findItem(R.id.menu_help).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        // Closes the popup so it does not outlive the paused window.
        dismissActionMenu();
        super.onPause();
    }

    //#################### META ####################
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Applies a search to the current displayedItems, so repeated searches narrow the result;
        // action 16 restores the full list. The query is also stored in recent suggestions.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && displayedItems != null) {
            // handles a click on a search suggestion; launches activity to show word
            String query = intent.getStringExtra(SearchManager.QUERY);
            String query2 = intent.getStringExtra(SearchManager.QUERY);

            // record the query
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(ActivityCaches.this,
                    MySuggestionProvider.AUTHORITY, 1);
            suggestions.saveRecentQuery(query2, null);

            displayedItems = filterByQuery(displayedItems, query);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // All menu items are consumed while loading.
        if (!loaded) return true;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			finish();
			return true;
		}
		else if (itemId == R.id.menu_help) {
			showHelp();
			return true;
		}
		else if (itemId == R.id.menu_sel_all) {
			for (CacheItem c : displayedItems) c.selected = true;
            recyclerView.getAdapter().notifyDataSetChanged();
			return true;
		}
		else if (itemId == R.id.menu_unsel_all) {
			for (CacheItem c : displayedItems) c.selected = false;
            recyclerView.getAdapter().notifyDataSetChanged();
			return true;
		}
		else if (itemId == R.id.menu_invert) {
			for (CacheItem c : displayedItems) c.selected = !c.selected;
            recyclerView.getAdapter().notifyDataSetChanged();
			return true;
		}
		else if (itemId == R.id.menu_range) {
			// Selects everything between the first and last selected item, e.g. rows 2 and 5
			// selected gives 2 to 5; with no selection pos1 ends at size and pos2 at -1, so
			// nothing changes.
			int pos1 = 0, pos2 = -1;
			for (pos1 = 0; pos1 < displayedItems.size(); pos1++) {
				if (displayedItems.get(pos1).selected) break;
			}
			for (pos2 = displayedItems.size() - 1; pos2 >= 0; pos2--) {
				if (displayedItems.get(pos2).selected) break;
			}
			for (int i = pos1; i <= pos2; i++) displayedItems.get(i).selected = true;
            recyclerView.getAdapter().notifyDataSetChanged();
		}
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Empties both lists when the activity is destroyed.
        allItems.clear();
        if (displayedItems != null) displayedItems.clear();
        super.onDestroy();
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        /* IMPORTAR */
        if (resultCode == RESULT_OK && (requestCode == 11)) {
            // Import picker results come back with request code 11.
            FileUtils.parseImportResult(data, this::onFilesImported);
        }
        if (requestCode != 9 || !loaded || data == null) return;
        // -1 means the editor returned no id, and nothing is refreshed.
        final long wptId = data.getLongExtra("wpt_id", -1);
        if (wptId > -1) {
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            aplicacion.mainExecutor.execute(() -> refreshWpt(wptId));
        }
	}

    /**
     * Prefers local file paths; only when fileList is null are the URIs imported, as strings.
     */
    public final void onFilesImported(List<String> fileList, List<Uri> uriList, List<Uri> treeList) {
        if (fileList != null) {
            if (!fileList.isEmpty()) {
                Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
				importFilesAsync(fileList.toArray(new String[0]));
			}
        }
        else if (!uriList.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.proceso_largo, 0, 4);
			importFilesAsync(uriList.stream().map(Uri::toString).collect(Collectors.toList()).toArray(new String[0]));
		}
    }

    @SuppressLint("NotifyDataSetChanged")
    public final void updateWpt(GeocachePoi refreshedWpt) {
        if (destroyed || isFinishing()) return;
        dismissProgressDialog();
        if (refreshedWpt == null) return;
        for (CacheItem c : allItems) {
            if (c.wpt.trackId == refreshedWpt.trackId) {
                c.wpt = refreshedWpt;
                double d = GeoUtils.distanceBetween(originLat, originLon, c.wpt.latitude, c.wpt.longitude);
                c.distanceText = DistanceFormatter.format(d);
                c.distance = d;
                if (c.wpt.getCacheCode() == null) c.wpt.setCacheCode("");
                if (c.wpt.getDate() != null) {
                    c.date = DateFormat.format("yyyy-MM-dd kk:mm:ss", c.wpt.getDate()).toString();
                }
                else c.date = "";
                recyclerView.getAdapter().notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * Runs on the executor; the record is re-read by id and applied on the UI thread.
     */
    public final void refreshWpt(long wptId) {
        final GeocachePoi refreshedWpt = (GeocachePoi) TrackRepository.findTrack(wptId, false);
        runOnUiThread(() -> updateWpt(refreshedWpt));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCachesLoaded, which reads "wptSelected".
        outState.putInt("wptSelected", selectedPosition);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, aplicacion.config.themeResId);
        // Read before loading starts, because loadCaches uses these for every distance.
        originLat = getIntent().getDoubleExtra("lat", 0);
        originLon = getIntent().getDoubleExtra("lon", 0);
		setContentView(R.layout.activity_geocaches);
		//set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_navigation_menu, aplicacion.config.navigationIconColor));
        setSupportActionBar(toolbar);
        setActionBar();
        // The navigation icon opens OptionsDialog rather than going up.
        toolbar.setNavigationOnClickListener(this::showOptionsDialog);
		progressView = findViewById(R.id.progressContainer);
		((TextView) findViewById(R.id.Tv_nombre)).setText(R.string.caches);
        recyclerView = findViewById(android.R.id.list);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();

		// Starts last, since onCachesLoaded needs recyclerView and progressView already set.
		loadCachesAsync(savedInstanceState);
	}

    private void showOptionsDialog(View anchor) {
        new OptionsDialog().show(getSupportFragmentManager(), "tag");
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Ajusta el número de columnas del GridLayoutManager
        if (null != layoutManager) {
            columnCount = getResources().getInteger(R.integer.grid_column_count);
            layoutManager.setSpanCount(columnCount);
        }
    }
}
