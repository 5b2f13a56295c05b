/*
 * Lets the user search POIs in a Mapsforge map file and return the chosen ones as waypoints.
 * onCreate reads a reference point and bounding box from the launching intent, then opens the
 * search form activity. onActivityResult runs the search on a background scheduler and hands the
 * result list to showResults on the main thread. The full result list (results) and the filtered
 * list shown by the adapter (displayed) share the same SearchResult objects, so check marks
 * survive category filtering. Checked results, or one tapped result, go back to the caller as
 * Waypoint objects stored on the application object plus flags in the result intent.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import unnamed.AlertDialogBuilder;
import unnamed.ImageTransform;
import unnamed.ChoiceDialog2;
import unnamed.Frame;
import unnamed.TrackRepository;
import unnamed.CoordinateFormatter;
import unnamed.MultiChoiceDialog;
import unnamed.RequestOptionsSvg;
import unnamed.LinkMovement;
import unnamed.Attribute;
import unnamed.Geodesy;
import unnamed.Projection;
import unnamed.GeoUtils;
import unnamed.ObservableSingle;
import unnamed.Disposable;
import unnamed.TypeParser;
import unnamed.MapSource;
import unnamed.DistanceFormatter;
import unnamed.TagWriter;
import unnamed.CategoryManager;
import unnamed.SingleEmitter;
import unnamed.MainScheduler;
import unnamed.TrackQuery;
import unnamed.PoiNode;
import unnamed.TagFactory;
import unnamed.Waypoint;
import unnamed.CategoryFilter;
import unnamed.TextUtil;
import unnamed.ThreadSchedulers;

public class ActivitySearchMapsforge extends MiSherlockFragmentActivity {

    /**
     * One row of search output, with distance and altitude computed once during the search;
     * checked is the row's selection state and is toggled directly by the row's checkbox.
     */
    public static class SearchResult {
        public PoiNode node;
        public String name;
        public boolean checked;
        public String iconUrl;
        public String description;
        public double distance;
        public float altitude;
    }

    public String searchText;
    public String mapsforgeFile;
    public boolean single;
    public boolean searchStarted;
    /**
     * Every result of the last successful search; category filtering always rebuilds displayed
     * from this list, never from displayed itself.
     */
    public List results = new ArrayList();
    /**
     * The subset the adapter renders and that the selection menu actions and returnResults
     * iterate; it starts as a copy of results.
     */
    public List displayed = new ArrayList();

    /**
     * Filled from the form's "ignore" result; when true, the search frame becomes the whole world
     * instead of the bounding box.
     */
    public boolean ignoreCase;
    public double minLat;
    public double maxLat;
    public double minLon;
    public double maxLon;
    public int maxResults = 9999;
    public boolean anyWord;
    /**
     * Reference point for each result's distance, read from the launching intent.
     */
    public double lat;
    public double lon;
    /**
     * Result whose action menu is open, read by onResultAction.
     */
    public SearchResult selected;
    public ResultAdapter adapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, Aplicacion.instance.config.themeRes);
        Intent intent = getIntent();
        // Missing extras default to 0, so an intent without coordinates yields a reference point
        // and box at 0,0.
        lat = Projection.normalizeLatitude(intent.getDoubleExtra("lat", 0d));
        lon = Projection.normalizeLongitude(intent.getDoubleExtra("lon", 0d));
        mapsforgeFile = intent.getStringExtra("mapsforge_file");
        maxLat = Projection.normalizeLatitude(intent.getDoubleExtra("maxlat", 0d));
        maxLon = Projection.normalizeLongitude(intent.getDoubleExtra("maxlon", 0d));
        minLat = Projection.normalizeLatitude(intent.getDoubleExtra("minlat", 0d));
        minLon = Projection.normalizeLongitude(intent.getDoubleExtra("minlon", 0d));
        single = intent.getBooleanExtra("single", false);
        // Swaps the bounds so minLat <= maxLat and minLon <= maxLon; for example minlat 45 and
        // maxlat 40 become 40 and 45.
        if (maxLat < minLat) {
            double v = maxLat;
            maxLat = minLat;
            minLat = v;
        }
        if (maxLon < minLon) {
            double v = maxLon;
            maxLon = minLon;
            minLon = v;
        }

        setContentView(R.layout.activity_generic_list2);

        RecyclerView rv = findViewById(android.R.id.list);
        new me.zhanghai.android.fastscroll.FastScrollerBuilder(rv).useMd2Style().build();
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ResultAdapter();
        rv.setAdapter(adapter);

        // The list stays empty until the search form returns and a search finishes.
        openSearchForm();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.selection_poi_mf, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.menu_search) {
            confirmNewSearch();
        } else if (itemId == R.id.menu_filter) {
            showCategoryFilter();
        } else if (itemId == R.id.menu_ok) {
            showOptions();
        } else if (itemId == R.id.menu_invert) {
            invertSelection();
        } else if (itemId == R.id.menu_sel_all) {
            setAllSelected(true);
        } else if (itemId == R.id.menu_unsel_all) {
            setAllSelected(false);
        } else {
            setResult(0);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void confirmNewSearch() {
        // Set before the dialog answers, so after this point cancelling the search form no longer
        // finishes the activity (see onActivityResult).
        searchStarted = true;
        new AlertDialogBuilder.Builder(this).setMessage(R.string.new_search).setIconType(3)
                .setPositiveButton(R.string.yes, this::onNewSearchConfirmed)
                .setNegativeButton(R.string.no, null).create().show();
    }

    public final void onNewSearchConfirmed(DialogInterface dialog, int which) {
        openSearchForm();
    }

    private void returnResults(boolean fromRoute) {
        Intent data = new Intent();
        Date date = new Date();
        // Only checked rows of displayed are exported, so rows hidden by the category filter are
        // left out even if they are checked.
        List wpts = new ArrayList();
        int count = 0;
        for (SearchResult sr : (List<SearchResult>) displayed) {
            if (!sr.checked) {
                continue;
            }
            String desc = sr.description;
            // Plain-text descriptions get their newlines turned into "<br/>" line breaks; text
            // that already contains "<br/>" is left as it is.
            if (desc != null && !desc.contains("<br/>")) {
                desc = desc.replace("\n", "<br/>\n");
            }
            Waypoint wpt = new Waypoint(null, 0, 0, sr.node.getLongitude(), sr.node.getLatitude(), sr.altitude, date, 0, sr.node.getName(), desc);
            wpt.iconUrl = sr.iconUrl;
            wpt.iconScale = .5f;
            wpts.add(wpt);
            count++;
            // count reaches 10000 after the 10000th waypoint is added, so at most 10000 waypoints
            // are returned before the toast and break.
            if (count > 9999) {
                safeToast(R.string.limit_10000);
                break;
            }
        }

        Waypoint[] ress = (Waypoint[]) wpts.toArray(new Waypoint[0]);
        // The waypoint array travels through the application object rather than the intent; the
        // intent only carries whether they go to a route.
        aplicacion.putExtra("pois_data", ress);
        data.putExtra("in_route", fromRoute);
        setResult(0, data);
        finish();
    }

    private void showOptions() {
        // The overlay/route dialog opens at the first checked row; if no row is checked, only the
        // toast is shown.
        for (SearchResult sr : (List<SearchResult>) displayed) {
            if (sr.checked) {
                new AlertDialogBuilder.Builder(this).setTitle(R.string.options).setMessage(R.string.ask_overlay_route)
                        .setNegativeButton(R.string.overlay, this::onOverlayChosen)
                        .setPositiveButton(R.string.to_route, this::onRouteChosen).create().show();
                return;
            }
        }
        safeToast(R.string.nothing_sel, 5);
    }

    public final void onOverlayChosen(DialogInterface dialog, int which) {
        returnResults(false);
    }

    public final void onRouteChosen(DialogInterface dialog, int which) {
        returnResults(true);
    }

    public final void showCategoryFilter() {
        // A HashSet drops repeated category titles, and sorting gives the dialog a stable
        // alphabetical order; every box starts unchecked.
        HashSet cats = new HashSet();
        for (SearchResult sr : (List<SearchResult>) results) {
            cats.add(sr.node.getCategory().getTitle());
        }
        String[] catstring = (String[]) cats.toArray(new String[0]);
        Arrays.sort(catstring);
        MultiChoiceDialog.show(this, getString(R.string.select_cat), catstring, new boolean[catstring.length], true, true, this::onCategoriesSelected);
    }

    public final void onCategoriesSelected(String[] csequence, boolean[] selected) {
        List newDisp = new ArrayList();
        HashSet catsSelected = new HashSet();
        // csequence and selected are parallel arrays, so index i of one matches index i of the
        // other.
        for (int i = 0; i < selected.length; i++)
            if (selected[i]) catsSelected.add(csequence[i]);

        // Filtering from results instead of displayed means each new choice replaces the previous
        // filter rather than narrowing it; categories are matched by title string.
        for (SearchResult sr : (List<SearchResult>) results) {
            if (catsSelected.contains(sr.node.getCategory().getTitle())) {
                newDisp.add(sr);
            }
        }
        displayed = newDisp;
        adapter.notifyDataSetChanged();
    }

    private void invertSelection() {
        for (SearchResult sr : (List<SearchResult>) displayed) sr.checked = !sr.checked;
        adapter.notifyDataSetChanged();
    }

    private void setAllSelected(boolean status) {
        for (SearchResult site : (List<SearchResult>) displayed) site.checked = status;
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the row's description from the node's tags and picks its icon. Tags are sorted by
     * name case-insensitively, the first tag for which TagFactory.iconUri gives a non-null URI
     * sets the icon, and each tag is appended in that order.
     */
    public final void fillResultDetails(PoiNode node, SearchResult result) {
        // Without a node or tags the row gets neither icon nor description, which the adapter
        // shows as an empty text and a hidden icon.
        if (node == null || node.getTags() == null) {
            result.iconUrl = null;
            result.description = null;
            return;
        }
        StringBuilder sb = new StringBuilder();

        List<Attribute> listAux = node.getTags().stream().sorted((Attribute o1, Attribute o2) -> {
            return compareByName(o1, o2);
        }).collect(Collectors.toList());

        for (Attribute t : listAux) {

            if (result.iconUrl == null) {
                result.iconUrl = TagFactory.iconUri(t.name, t.value);
            }
            TagWriter.append(sb, t.name, t.value);
        }
        result.description = sb.toString();
        // When the text holds no link it is shown as plain text, so the "<br/>" markers are
        // removed; text with a link keeps them because the adapter renders it as HTML.
        if (!result.description.contains("<a href=\"")) {
            result.description = result.description.replace("<br/>", "");
        }
    }

    /**
     * Sends the current search settings so the form opens prefilled; the bounding box goes as
     * {minLat, maxLat, minLon, maxLon} and the bitmap is passed through from the launching intent.
     */
    public final void openSearchForm() {
        Intent intent = new Intent(this, ActivityMapsforgeTree.class);
        intent.putExtra("mapsforge_file", mapsforgeFile);
        intent.putExtra("texto", searchText);
        intent.putExtra("ignore", ignoreCase);
        intent.putExtra("max_results", maxResults);
        intent.putExtra("in_any", anyWord);
        intent.putExtra("bb", new double[]{minLat, maxLat, minLon, maxLon});
        intent.putExtra("bitmap", getIntent().getByteArrayExtra("bitmap"));
        startActivityForResult(intent, 55);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            int[] catsSearch = data.getIntArrayExtra("cats");
            String terms = data.getStringExtra("cadena");
            // A search runs only if a category array came back and it is non-empty or search text
            // is present; a null category array closes the activity even when text was given.
            if (catsSearch != null && (catsSearch.length > 0
                    || terms != null)) {
                maxResults = data.getIntExtra("max", 9999);
                ignoreCase = data.getBooleanExtra("ignore", false);
                anyWord = data.getBooleanExtra("or", false);
                mapsforgeFile = data.getStringExtra("mapsforge_file");
                // Frame takes the south-west corner first, then the north-east corner.
                Frame frameSearch = ignoreCase ? new Frame(-90.0, -180.0, 90.0, 180.0) : new Frame(minLat, minLon, maxLat, maxLon);
                Disposable disposable = startSearch(frameSearch, catsSearch, mapsforgeFile, terms,
                        maxResults, lat, lon, anyWord)
                        .observeOn(MainScheduler.mainThread()).subscribeOn(ThreadSchedulers.background())
                        .subscribe(list -> onSearchSuccess(terms, (List) list), error -> onSearchError(terms, (Throwable) error));
                // Cancelling the progress dialog disposes the subscription and closes the
                // activity, so no result is shown.
                displayProgressDialog(this.getString(R.string.proceso_largo), dialog -> onProgressCancelled(disposable, dialog), false);
            } else finish();
        } else if (!searchStarted) finish();
    }

    /**
     * Nothing runs until subscription; because of subscribeOn in onActivityResult, runSearch
     * executes on the background scheduler.
     */
    public final ObservableSingle startSearch(Frame rect, int[] cats, String mapsforgeFile, String textSearch, int maxResults, double lat, double lon, boolean isAnyTag) {
        return ObservableSingle.create(e -> runSearch(mapsforgeFile, cats, textSearch, rect, maxResults, isAnyTag, lat, lon, e));
    }

    /**
     * Opens the map file, runs the query and emits a distance-sorted SearchResult list. Success
     * needs res to be non-null, so disposal before the query emits an error instead. trackQuery is
     * closed on both the success and the error path.
     */
    public final void runSearch(String file, int[] cats, String textSearch, Frame rect, int maxResults, boolean isAnyTag, double lat, double lon, SingleEmitter e) {
        TrackQuery trackQuery = null;
        List res = null;
        try {
            trackQuery = TypeParser.parse(file);
            CategoryFilter catsOr = new CategoryFilter();
            boolean catPres = false;
            CategoryManager categories = trackQuery.getCategoryManager();
            // Category ids unknown to the file are skipped; if none is known, the search is
            // unfiltered by category (null filter).
            for (int c : cats) {
                if (categories.getCategory(c) != null) {
                    catsOr.add(categories.getCategory(c));
                    catPres = true;
                }
            }
            if (!e.isDisposed()) {
                // The query is centred on the search frame's centre, while distances below are
                // measured from lat/lon.
                Collection<PoiNode> nodes = trackQuery.search(rect, catPres ? catsOr : null, TextUtil.parseSearchTerms(textSearch), rect.getCenter(), maxResults, true, isAnyTag);

                res = new ArrayList(nodes.size());
                Geodesy geodesy = Geodesy.getInstance();
                String language = Aplicacion.currentLocale.getLanguage();
                Iterator<PoiNode> nit = nodes.iterator();
                while (nit.hasNext()) {
                    PoiNode node = nit.next();
                    if (node == null) {
                        continue;
                    }
                    // keep only the first of several equal nodes
                    boolean isDupl = false;
                    for (PoiNode other : nodes) {
                        if (other == node) {
                            break;
                        }
                        if (other != null && node.equals(other)) {
                            isDupl = true;
                            break;
                        }
                    }
                    if (isDupl) {
                        continue;
                    }

                    SearchResult result = new SearchResult();
                    // A failed distance or altitude lookup leaves the field at 0 and the result is
                    // still kept.
                    try {
                        result.distance = GeoUtils.distance(lat, lon, node.getLatitude(), node.getLongitude());
                    } catch (Exception ignored) {
                    }
                    try {
                        result.altitude = geodesy.getAltitude(node.getLatitude(), node.getLongitude());
                    } catch (Exception ignored) {
                    }
                    result.node = node;
                    result.name = node.getLocalizedName(language);
                    if (result.name == null) {
                        result.name = "";
                    }
                    fillResultDetails(node, result);
                    res.add(result);
                }
                // Sorting is skipped once disposed, but the list is still emitted.
                if (!e.isDisposed()) {
                    res.sort((Comparator<SearchResult>) (o1, o2) -> compareByDistance(o1, o2));
                }
            }
            if (res != null) {
                e.onSuccess(res);
            } else {
                e.onError(new RuntimeException("err"));
            }
        } catch (Throwable t) {
            // The error is emitted first, and the finally block closes the file even if onError
            // itself throws.
            try {
                e.onError(new RuntimeException("err"));
            } finally {
                if (trackQuery != null) {
                    trackQuery.close();
                }
            }
            return;
        }
        trackQuery.close();
    }

    public final void onSearchSuccess(String textSearch, List res) {
        showResults(res, textSearch);
    }

    public final void onSearchError(String searchText, Throwable throwable) {
        // Shows the error's message when it has one; showResults(null) then reports no data and
        // reopens the form.
        if (throwable != null && throwable.getMessage() != null)
            safeToast(throwable.getMessage(), 3);
        showResults(null, searchText);
    }

    public final void onProgressCancelled(Disposable disposable, DialogInterface dialog) {
        disposable.dispose();
        finish();
    }

    public final void selectResult(SearchResult result) {
        selected = result;
        showResultMenu();
    }

    public final void showResultMenu() {
        // In single mode the menu has one entry, so onResultAction forces index 1 (show on map)
        // for it.
        String[] ress = single
                ? new String[]{getString(R.string.add_to_route)}
                : new String[]{getString(R.string.qa_wpt_create),
                getString(R.string.showmap), getString(R.string.directto)};
        new ChoiceDialog2().show(this, (d, w) -> onResultAction(d, w), ress, getString(R.string.options));
    }

    public final void onResultAction(DialogInterface dialog, int w) {
        if (selected == null) return;
        Intent intentResponse = new Intent();
        String desc = selected.description;
        if (desc != null && !desc.contains("<br/>"))
            desc = desc.replace("\n", "<br/>\n");
        // The waypoint is placed on the application object before the switch, so every action
        // finds it under "poi_data".
        Waypoint wpt = new Waypoint(null, 0, 0, selected.node.getLongitude(), selected.node.getLatitude(), selected.altitude, new Date(), 1,
                selected.node.getName(), desc);
        wpt.iconUrl = selected.iconUrl;
        wpt.iconScale = .5f;
        aplicacion.putExtra("poi_data", wpt);
        if (single) w = 1;
        switch (w) {
            case 0 -> {
                displayProgressDialog(this.getString(R.string.proceso_largo), null, false);
                // Saving runs on the application's executor; saveAndReturn then hops back to the
                // UI thread to set the result and finish.
                aplicacion.mainExecutor.submit(() -> saveAndReturn(wpt, intentResponse));
            }
            case 1 -> {
                intentResponse.putExtra("wpt_show", true);
                setResult(0, intentResponse);
                finish();
            }
            case 2 -> {
                intentResponse.putExtra("wpt_directto", true);
                setResult(0, intentResponse);
                finish();
            }
            default -> {
            }
        }
    }

    /**
     * Runs on the executor thread; only returnWaypointCreated is posted to the UI thread.
     */
    public final void saveAndReturn(Waypoint wpt, Intent intent) {
        TrackRepository.setTrackStatus(wpt, 0);
        dismissProgressDialog();
        runOnUiThread(() -> returnWaypointCreated(intent));
    }

    public final void returnWaypointCreated(Intent intent) {
        intent.putExtra("wpt_create", true);
        setResult(0, intent);
        finish();
    }

    public final void showResults(List res, String query) {
        dismissProgressDialog();
        searchText = query;
        // An empty or null list shows a message and reopens the form, leaving the previous results
        // in place.
        if (res == null || res.isEmpty()) {
            Aplicacion.instance.showMessage(R.string.om_no_data_found, 1);
            openSearchForm();
            return;
        }
        results = res;
        // A new list object, so later filtering can reassign displayed without touching results.
        displayed = new ArrayList(results);
        setActionBarNoBack(getString(R.string.found, res.size()));
        adapter.notifyDataSetChanged();
    }

    public class ResultAdapter extends RecyclerView.Adapter {

        public class ResultHolder extends RecyclerView.ViewHolder {
            public TextView name;
            public TextView distance;
            public TextView description;
            public TextView coordinates;
            public CheckBox checkBox;
            public ImageView icon;

            public ResultHolder(View view) {
                super(view);
                name = view.findViewById(R.id.Tv_nombre);
                distance = view.findViewById(R.id.Tv_dist);
                description = view.findViewById(R.id.Tv_bund);
                coordinates = view.findViewById(R.id.Tv_latlon);
                checkBox = view.findViewById(R.id.cb);
                icon = view.findViewById(R.id.iv);
            }
        }

        @NonNull
        @Override
        public ActivitySearchMapsforge.ResultAdapter.ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.addresslist2, parent, false);
            return new ResultHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
            ResultHolder holder = (ResultHolder) holder1;
            ((ViewGroup) holder.itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            SearchResult sr = (SearchResult) displayed.get(position);
            holder.name.setText(sr.name);
            holder.distance.setText(DistanceFormatter.format(sr.distance));
            if (sr.description != null) {
                // Descriptions containing a link are rendered as HTML with a movement method so
                // the links can be tapped; the others are plain text and the movement method is
                // cleared for recycled views.
                if (sr.description.contains("<a href=\"")) {
                    holder.description.setText(Html.fromHtml(sr.description, Html.FROM_HTML_MODE_LEGACY));
                    holder.description.setMovementMethod(LinkMovement.getInstance());
                } else {
                    holder.description.setText(sr.description);
                    holder.description.setMovementMethod(null);
                }
            } else {
                holder.description.setText("");
                holder.description.setMovementMethod(null);
            }
            // The listener is cleared before setChecked because setChecked fires it; otherwise a
            // recycled holder's old listener would write this state into a different SearchResult.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(sr.checked);
            holder.checkBox.setVisibility(single ? View.GONE : View.VISIBLE);
            holder.checkBox.setOnCheckedChangeListener((button, checked) -> sr.checked = checked);
            if (sr.iconUrl != null) {
                holder.icon.setVisibility(View.VISIBLE);
                com.bumptech.glide.Glide.with(ActivitySearchMapsforge.this)
                        .as(PictureDrawable.class)
                        .listener(new RequestOptionsSvg())
                        .load(Uri.parse(sr.iconUrl)).apply(new ImageTransform()).into(holder.icon);
            } else {
                // Recycled holders may still show an earlier icon, so it is cleared before hiding.
                holder.icon.setImageResource(0);
                holder.icon.setVisibility(View.GONE);
            }
            try {
                // Altitudes at or below -9999 show no altitude text; others are scaled by the
                // configured factor and given its unit, for example 100.0 * 3.28 gives "328.0"
                // plus the unit.
                String alt = sr.altitude > -9999.0F ?
                        String.format(Aplicacion.currentLocale, "%.1f %s", sr.altitude * aplicacion.config.altitudeFactor, aplicacion.config.altitudeUnit)
                        : "";
                // Uses element 2 of the formatter's array; any formatting exception leaves the
                // previous coordinates text in place.
                holder.coordinates.setText(String.format(Aplicacion.currentLocale, "%s %s", CoordinateFormatter.formatCoordinates(sr.node.getLatitude(), sr.node.getLongitude(),
                        Aplicacion.instance.config.coordFormat, MapSource.getCurrent(), null)[2], alt));
            } catch (Exception ignored) {
            }
            holder.itemView.setOnClickListener(view -> {
                // The position is read at click time, so the click targets the row's current
                // position in displayed, not the one it had when bound.
                selectResult((SearchResult) displayed.get(holder.getBindingAdapterPosition()));
            });
        }

        @Override
        public int getItemCount() {
            return displayed.size();
        }
    }

    /**
     * Orders tags by name ignoring case, so "Name" and "amenity" sort as "amenity", "Name".
     */
    public static int compareByName(Attribute o1, Attribute o2) {
        return o1.name.compareToIgnoreCase(o2.name);
    }

    /**
     * Scales the difference by 100 and truncates to int, so distances closer than 0.01 compare
     * equal: 12.345 and 12.340 give 0.5, which becomes 0.
     */
    public static int compareByDistance(SearchResult o1, SearchResult o2) {
        return (int) ((o1.distance - o2.distance) * 100);
    }

}
