/*
 * Runs a point-of-interest search around a centre taken from the fragment arguments and lists the
 * results. onCreate copies the arguments into fields, onCreateView binds the widgets and buttons,
 * and onViewCreated creates the view model and observes its categories and results, which feed the
 * spinner and the list. search reads the inputs and starts either a name-only search or a category
 * search inside a box; the view model posts its results back through showResults. Tapping a row,
 * or pressing the show button, passes points and the last search parameters to the host activity
 * when it implements OnShowOnMapAction.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.data.overpass.OverpassSearchResult;
import com.obdera.oruxmaps.data.overpass.PoiSearchParams;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Search of points of interest around a point: by category (Overpass, optionally filtered by name)
 * or by name alone (Nominatim). Results are listed nearest first; the chosen ones (all when none is
 * chosen) are handed to the host activity to be shown on the map.
 */
public class PoiSearchFragment2 extends Fragment {

    /** The host activity puts the chosen points on the map. */
    public interface OnShowOnMapAction {
        void showOnMap(List<PointOfInterest> pois, PoiSearchParams lastParams);
    }

    /**
     * Upper bound on results, sent with both kinds of search.
     */
    public static final int MAX_RESULTS = 100;

    public PoiSearchViewModel viewModel;
    public PoiAdapter adapter;
    public EditText queryInput;
    public EditText radiusInput;
    public Spinner categorySpinner;
    public CheckBox saveParamsCheck;
    public ProgressBar progressBar;
    public TextView errorText;
    public List<CategoryGroup> categoryGroups = new ArrayList<>();

    public double lat;
    public double lon;
    /**
     * Box in the order south, north, west, east. radiusBbox remembers the box that search built
     * from the radius, so that box is not later mistaken for one given by the caller.
     */
    public double[] bbox;
    private double[] radiusBbox;
    public boolean ignoreBbox;
    public float radius = 2.0f;
    public String query = "";
    public boolean saveParams;

    public PoiSearchFragment2() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            lat = args.getDouble("lat", 0);
            lon = args.getDouble("lon", 0);
            bbox = args.getDoubleArray("bbox");
            // A missing limit_bbox counts as true, so a given box limits the search unless the
            // caller turns limiting off.
            ignoreBbox = !args.getBoolean("limit_bbox", true);
            radius = args.getFloat("radius", 2.0f);
            String q = args.getString("cadena");
            query = q == null ? "" : q;
            saveParams = args.getBoolean("saveParams", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(PoiLayouts.fragment_poi_search, container, false);
        queryInput = v.findViewById(R.id.etPoiQuery);
        radiusInput = v.findViewById(R.id.etPoiRadius);
        categorySpinner = v.findViewById(R.id.spPoiCategory);
        saveParamsCheck = v.findViewById(R.id.cbPoiSaveParams);
        progressBar = v.findViewById(R.id.pbPoiSearch);
        errorText = v.findViewById(R.id.tvPoiError);
        queryInput.setText(query);
        radiusInput.setText(String.valueOf(radius));
        saveParamsCheck.setChecked(saveParams);

        // The check listener does nothing here; the selection is read back later through
        // getSelectedPois.
        adapter = new PoiAdapter(this::onPoiClicked, (position, checked) -> { }, this::onShowDetails);
        RecyclerView recyclerView = v.findViewById(R.id.rvPois);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        adapter.setShowCheckboxes(true);

        Button searchButton = v.findViewById(R.id.btnPoiSearch);
        searchButton.setOnClickListener(view -> search());
        Button showButton = v.findViewById(R.id.btnPoiShowOnMap);
        showButton.setOnClickListener(view -> showSelectedOnMap());
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment, and the observers are tied to the view's
        // lifecycle, so they stop when the view is destroyed and are added again when it is
        // recreated.
        viewModel = new ViewModelProvider(this).get(PoiSearchViewModel.class);
        viewModel.loadCategories(requireContext());
        viewModel.setLocation(lat, lon);
        viewModel.getCategories().observe(getViewLifecycleOwner(), this::showCategories);
        viewModel.getResults().observe(getViewLifecycleOwner(), this::showResults);
    }

    public final void showCategories(List<CategoryGroup> groups) {
        categoryGroups = groups == null ? new ArrayList<>() : groups;
        List<String> names = new ArrayList<>();
        // Entry 0 is the all-categories choice, which moves each group one place down in the
        // spinner.
        names.add(getString(R.string.poi_all_categories));
        for (CategoryGroup g : categoryGroups) names.add(g.getIcon() + " " + g.getName());
        ArrayAdapter<String> a = new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_item, names);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(a);
    }

    /** The search terms of the chosen category group: its own terms and its subcategories'. */
    public final List<String> selectedCategories() {
        // Subtracting 1 undoes that shift; position 0, or no selection (-1), gives an empty list,
        // which search treats as no category chosen.
        int i = categorySpinner.getSelectedItemPosition() - 1;
        if (i < 0 || i >= categoryGroups.size()) return Collections.emptyList();
        CategoryGroup g = categoryGroups.get(i);
        List<String> terms = new ArrayList<>();
        // Default terms are comma separated, trimmed and stripped of blanks: "restaurant, cafe,,"
        // gives restaurant and cafe. Subcategory terms are then added only when not already
        // present.
        for (String t : g.getDefaultTerms().split(",")) if (!t.trim().isEmpty()) terms.add(t.trim());
        for (PoiSubcategory s : g.getSubcategories()) {
            for (Object t : s.getSearchTermList()) if (!terms.contains(t)) terms.add((String) t);
        }
        return terms;
    }

    /**
     * With a category the points come from Overpass inside a box of the chosen radius around the
     * centre (or inside the given box when it limits the search), kept within the world's latitudes
     * and longitudes; else the text is searched by name.
     */
    public final void search() {
        query = queryInput.getText().toString().trim();
        try {
            // A radius that does not parse marks the field with an error and stops before any
            // search, although query has already been updated.
            radius = Float.parseFloat(radiusInput.getText().toString().trim());
        } catch (NumberFormatException e) {
            radiusInput.setError(getString(R.string.poi_radius_hint));
            return;
        }
        List<String> categories = selectedCategories();
        // With neither a category nor text there is nothing to search.
        if (categories.isEmpty() && query.isEmpty()) return;
        // Hides the error of the previous search before a new one starts.
        errorText.setVisibility(View.GONE);
        if (categories.isEmpty()) {
            viewModel.searchPoisByQuery(query, categories, MAX_RESULTS);
            return;
        }
        double south, north, west, east;
        // The caller's box is used only when limiting is on, it has four values and it is not the
        // box an earlier search built from the radius.
        if (!ignoreBbox && bbox != null && bbox != radiusBbox && bbox.length == 4) {
            south = bbox[0];
            north = bbox[1];
            west = bbox[2];
            east = bbox[3];
        } else {
            // 111.32 is the kilometres per degree of latitude, so radius is taken in kilometres,
            // and a degree of longitude shrinks with the cosine of the latitude. With radius 2 at
            // latitude 45, dLat ≈ 0.0180 and dLon ≈ 2 / (111.32 × 0.7071) ≈ 0.0254.
            double dLat = radius / 111.32;
            // The 0.01 floor keeps the divisor above zero at the poles, where the cosine reaches
            // 0.
            double dLon = radius / (111.32 * Math.max(0.01, Math.cos(Math.toRadians(lat))));
            south = lat - dLat;
            north = lat + dLat;
            west = lon - dLon;
            east = lon + dLon;
            // Storing the new box in both fields makes the next search rebuild it from the centre
            // and radius current at that time.
            bbox = radiusBbox = new double[]{south, north, west, east};
        }
        // PoiSearchParams takes south, west, north, east, which differs from the array order; each
        // edge is clamped to the world's range.
        viewModel.searchPois(new PoiSearchParams(Math.max(-90, south), Math.max(-180, west), Math.min(90, north), Math.min(180, east), categories, query, MAX_RESULTS));
    }

    public final void showResults(OverpassSearchResult result) {
        // The progress bar shows only while loading; any other state hides it.
        progressBar.setVisibility(result instanceof OverpassSearchResult.Loading ? View.VISIBLE : View.GONE);
        if (result instanceof OverpassSearchResult.Success) {
            adapter.submitPois(((OverpassSearchResult.Success) result).getPois());
        } else if (result instanceof OverpassSearchResult.Error) {
            errorText.setText(((OverpassSearchResult.Error) result).getMessage());
            errorText.setVisibility(View.VISIBLE);
            // An error empties the list. States other than success, error and null leave the list
            // as it was.
            adapter.submitPois(new ArrayList<>());
        } else if (result == null) {
            adapter.submitPois(new ArrayList<>());
        }
    }

    public final Object onPoiClicked(Object poi) {
        // A tap on a row shows just that one point.
        showOnMap(Collections.singletonList((PointOfInterest) poi));
        return null;
    }

    public final Object onShowDetails(Object poi) {
        PoiDetailsDialog.Companion.create((PointOfInterest) poi).show(getChildFragmentManager(), "poi_details");
        return null;
    }

    public final void showSelectedOnMap() {
        List<PointOfInterest> selected = adapter.getSelectedPois();
        if (selected.isEmpty()) {
            // With nothing checked, every listed point is shown; an empty list shows nothing.
            selected = new ArrayList<>();
            for (Object o : adapter.getCurrentList()) selected.add(((SelectablePointOfInterest) o).getPoi());
        }
        if (!selected.isEmpty()) showOnMap(selected);
    }

    public final void showOnMap(List<PointOfInterest> pois) {
        // Nothing happens when the activity does not implement the callback. The parameters passed
        // are the view model's last search, which LiveData returns as null if none was set.
        if (getActivity() instanceof OnShowOnMapAction) {
            ((OnShowOnMapAction) getActivity()).showOnMap(pois, viewModel.getSearchParams().getValue());
        }
    }

    public String getQuery() {
        // While the view exists, this getter and the ones below read the live widgets, so edits
        // not yet searched are returned; before the view is created they fall back to the stored
        // fields.
        return queryInput != null ? queryInput.getText().toString() : query;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public double[] getBbox() {
        return bbox;
    }

    public boolean isIgnoreBbox() {
        return ignoreBbox;
    }

    public float getRadius() {
        // Radius text that does not parse falls back to the stored radius, which comes from the
        // arguments or the last successful parse.
        if (radiusInput != null) {
            try {
                return Float.parseFloat(radiusInput.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return radius;
    }

    public boolean isSaveParams() {
        return saveParamsCheck != null ? saveParamsCheck.isChecked() : saveParams;
    }
}
