/*
 * Runs a place search against a geocoder, either around a centre point and radius or inside a
 * typed bounding box, and returns the places the user ticks to the host activity as waypoints.
 * readArguments must run before bindViews: it sets the centre, box, radius, search text and
 * provider, and bindViews copies these into the input fields. performSearch reads the inputs back,
 * fills the shared bbox array and calls startSearch. startSearch runs the geocoder on the app's
 * worker executor and posts the sorted list to the UI thread, where it replaces results. Each
 * Address keeps its own selection flag in its extras under "orux_ckd", and finishWithResults turns
 * the ticked entries into Waypoint objects.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.slider.Slider;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.data.overpass.PointOfInterest;
import com.obdera.oruxmapsbeta.R;

import me.zhanghai.android.fastscroll.FastScrollerBuilder;

import unnamed.GeoMath2.BoundingBox;
import unnamed.Geocoder2.GeocoderProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Tapping a row and tapping its checkbox both go through onItemChecked, so selection state is held
 * only in the Address extras and never in the views.
 */
public class PoiSearchFragment extends Fragment {

    // Views
    private View progressBar,pointRadiusLayout, boundingBoxLayout, searchHeader, selectionToolbar;
    private TextView emptyText, errorText, resultsHeader, selectionCount, radiusValue;
    private EditText centerLatInput,centerLonInput, northLatInput, southLatInput, westLonInput, eastLonInput, searchTextInput;
    private Slider radiusSlider;
    public CheckBox dynamicSearchCheck, keepSearchCheck, ignoreBboxCheck;
    RecyclerView recyclerView; PoiAdapter adapter;

    // Internal state
    List<Address> results = new ArrayList<>();
    /**
     * Chosen once by readArguments from geocoderType; the search task calls it on a worker thread.
     */
    private Geocoder2 geocoder;
    /**
     * Copied from the "saveParams" argument into keepSearchCheck; isKeepSearch reports the
     * checkbox state, not this field.
     */
    private boolean saveParams;
    final Aplicacion app=Aplicacion.instance;
    /**
     * Default provider, which readArguments always replaces when arguments are present.
     */
    private GeocoderProvider geocoderType = GeocoderProvider.NOMINATIM;
    private double centerLat;
    private double centerLon;
    /**
     * singleSelection hides the row checkboxes and the selection toolbar. finishWhenEmpty is true
     * only when no initial search text was given, and then confirming with nothing ticked closes
     * the activity.
     */
    boolean singleSelection,finishWhenEmpty;
    /**
     * Index order is [0] south, [1] north, [2] west, [3] east, as bindViews and performSearch use
     * it. performSearch overwrites this array in place.
     */
    private double[] bbox;
    String searchString;
    /**
     * Always the inverse of ignoreBboxCheck's state. When false, performSearch reads none of the
     * coordinate inputs.
     */
    boolean limitBbox=true;
    /**
     * Radius in km. readArguments rounds it to a multiple of 0.2.
     */
    private float radius = 2.0f;
    /**
     * Set by the two mode buttons; it picks whether performSearch builds the box from centre and
     * radius or reads the four edge fields.
     */
    boolean pointRadiusMode=true;

    /**
     * An inner class, so it reads the fragment's current results field on every call. Replacing or
     * changing that list needs notifyDataSetChanged to show.
     */
    public class PoiAdapter extends RecyclerView.Adapter<PoiAdapter.PoiViewHolder> {
        public static class PoiViewHolder extends RecyclerView.ViewHolder {
            TextView nameText,categoryText,distanceText,coordsText;
            Button detailsButton;
            ImageView iconView;
            CheckBox selectCheck;

            /**
             * The checkbox is made visible here, but onBindViewHolder sets its visibility again on
             * each bind from singleSelection.
             */
            public PoiViewHolder(@NonNull View v) {
                super(v);
                nameText = v.findViewById(R.id.tvPoiName);
                distanceText = v.findViewById(R.id.tvPoiDistance);
                categoryText = v.findViewById(R.id.tvPoiCategory);
                coordsText = v.findViewById(R.id.tvPoiCoordinates);
                detailsButton = v.findViewById(R.id.btnPoiDetails);
                selectCheck = v.findViewById(R.id.cbPoiSelection);
                selectCheck.setVisibility(View.VISIBLE);
                iconView = v.findViewById(R.id.ivPoiIcon);
            }
        }

        @NonNull
        @Override
        public PoiViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poi, parent, false);
            return new PoiViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PoiViewHolder holder, int position) {
            ((ViewGroup) holder.itemView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            // Rows are bound in the order of results, which showResults sorts by "orux_dist",
            // smallest first.
            Address poi = results.get(position);
            holder.selectCheck.setVisibility(singleSelection? View.INVISIBLE:View.VISIBLE);
            // The listener is removed before the checked state is restored. Otherwise a recycled
            // holder would fire the old listener, and because the tag still holds the previous
            // Address, that Address's flag would be overwritten.
            holder.selectCheck.setOnCheckedChangeListener(null);
            // A missing "orux_ckd" reads as false, so fresh results start unticked.
            holder.selectCheck.setChecked(poi.getExtras().getBoolean("orux_ckd"));
            // The one shared listener finds its Address through this tag.
            holder.selectCheck.setTag(poi);
            holder.selectCheck.setOnCheckedChangeListener(this::onItemChecked);
            holder.nameText.setText(poi.getFeatureName());
            double distance=0;
            // getDouble returns 0 for a missing key. The try block keeps a failing extras read
            // from breaking the bind.
            try{distance=poi.getExtras().getDouble("orux_dist");}catch (Exception e){}
            // A zero or negative distance hides the label. Otherwise the value is scaled by
            // config.distanceFactor and shown with two decimals; for example 1.234 with a factor
            // of 1 and unit "km" gives "1.23 km".
            if (distance > 0) {
                holder.distanceText.setVisibility(View.VISIBLE);
                holder.distanceText.setText(String.format(Aplicacion.systemLocale, "%.2f %s",
                        distance * app.config.distanceFactor, app.config.distanceUnit));
            } else {
                holder.distanceText.setVisibility(View.GONE);
            }
            Bundle b=poi.getExtras();
            // URL and phone are copied into the extras under "url" and "tlf" on every bind;
            // binding again writes the same values.
            String url=poi.getUrl(); if (url!=null) b.putString("url",url);
            String phone=poi.getPhone(); if (phone!=null) b.putString("tlf",phone);
            // "orux_links" defaults to true, so the description is parsed as HTML with clickable
            // links unless an extra turns this off.
            boolean links=b.getBoolean("orux_links",true);
            String desc=b.getString("orux_desc","");
            if (links) {
                holder.categoryText.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
                holder.categoryText.setMovementMethod(LinkMovement.getInstance());
            } else {
                // The movement method is cleared so a recycled view that last showed an HTML row
                // stops handling links.
                holder.categoryText.setText(desc); holder.categoryText.setMovementMethod(null);
            }
            String icon=poi.getExtras().getString("orux_icon");
            if (icon!=null) {
                holder.iconView.setVisibility(View.VISIBLE);
                // The icon string is parsed as a Uri and loaded by Glide as a PictureDrawable,
                // with RequestOptionsSvg as the request listener and IconOptions applied.
                Glide.with(PoiSearchFragment.this)
                        .as(PictureDrawable.class)
                        .listener(new RequestOptionsSvg())
                        .load(Uri.parse(icon))
                        .apply(new IconOptions())
                        .into(holder.iconView);
            } else {
                // The image is cleared so a recycled row does not keep the icon of the place it
                // showed before.
                holder.iconView.setVisibility(View.GONE);
                holder.iconView.setImageResource(0);
            }
            // The coordinate format code is read from app.config.marginTop and passed to both
            // formatters.
            int coordFormat = app.config.marginTop;
            // If formatting throws, the view keeps whatever text it already had.
            try {
                holder.coordsText.setText(String.format("%s %s",CoordinateFormatter.formatLatitude(poi.getLatitude(),coordFormat,false,false),
                        CoordinateFormatter.formatLongitude(poi.getLongitude(),coordFormat,false,false)));
            } catch (Exception e) {}
            holder.itemView.setTag(poi);
            // A row tap flips the checkbox, which fires onItemChecked. In single-selection mode
            // the checkbox is only invisible, so row taps still set the flag.
            holder.itemView.setOnClickListener((v)-> toggleItemCheck(holder,v));
            holder.detailsButton.setTag(poi);
            holder.detailsButton.setOnClickListener(this::onDetailsClick);
        }

        private void onItemChecked(CompoundButton buttonView, boolean isChecked) {
            // After storing the new flag, the whole list is counted again to refresh the label.
            Address poi=(Address)buttonView.getTag(); poi.getExtras().putBoolean("orux_ckd",isChecked);
            updateSelectionCount();
        }

        private void toggleItemCheck(PoiViewHolder holder, View v) {
            holder.selectCheck.setChecked(!holder.selectCheck.isChecked());
        }

        private void onDetailsClick(View v) {
            Address poi= (Address) v.getTag();
            // The details button has its own click listener, so pressing it does not toggle the
            // row.
            showPoiDetails(poi);
        }

        @Override
        public int getItemCount() { return results.size(); }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Arguments are read before bindViews because bindViews fills the inputs from the fields
        // that readArguments sets.
        View v = inflater.inflate(R.layout.fragment_poi_search2, null);

        Bundle args = this.getArguments();
        if (args != null) { readArguments(args); }
        bindViews(v);

        return v;
    }

    /**
     * Needs bbox to hold at least four values, since the last lines index it directly.
     */
    public void bindViews(@NonNull View v) {
        // Buttons
        v.findViewById(R.id.btnConfirmSelection).setOnClickListener(this::onConfirmClick);
        selectionCount = v.findViewById(R.id.tvSelectionCount);
        dynamicSearchCheck = v.findViewById(R.id.btnDynamicSearch);
        v.findViewById(R.id.btnSelectAll).setOnClickListener(this::onSelectAllClick);
        v.findViewById(R.id.btnSelectNone).setOnClickListener(this::onSelectNoneClick);
        v.findViewById(R.id.btnInvertSelection).setOnClickListener(this::onInvertClick);
        progressBar = v.findViewById(R.id.progressBar);
        View layoutHeader=v.findViewById(R.id.layoutCollapsibleContent);
        searchHeader = v.findViewById(R.id.layoutSearchHeader);
        // The header click shows or hides the collapsible search form; performSearch also clicks
        // it after starting a search.
        searchHeader.setOnClickListener((view)->toggleCollapse(layoutHeader,view));
        selectionToolbar = v.findViewById(R.id.cardSelectionToolbar);
        resultsHeader=v.findViewById(R.id.tvResultsHeader);
        errorText = v.findViewById(R.id.tvError);
        emptyText= v.findViewById(R.id.tvEmptyResults);
        // Resultados
        recyclerView = v.findViewById(R.id.recyclerViewPois);
        new FastScrollerBuilder(recyclerView).useMd2Style().build();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter=new PoiAdapter();
        recyclerView.setAdapter(adapter);

        // The point-and-box controls appear only with the GOOGLE provider; the ignore-box checkbox
        // below follows the same rule.
        v.findViewById(R.id.layoutBboxPointContent).setVisibility(geocoderType== GeocoderProvider.GOOGLE?View.VISIBLE:View.GONE);

        boundingBoxLayout= v.findViewById(R.id.layoutBoundingBox);
        pointRadiusLayout= v.findViewById(R.id.layoutPointRadius);
        View pointProfileButton= v.findViewById(R.id.btnPointRadiusMode);
        View bboxProfileButton= v.findViewById(R.id.btnBoundingBoxMode);
        pointProfileButton.setOnClickListener(this::onPointRadiusModeClick);
        bboxProfileButton.setOnClickListener(this::onBboxModeClick);

        centerLatInput = v.findViewById(R.id.etCenterLat);
        centerLonInput = v.findViewById(R.id.etCenterLon);

        northLatInput = v.findViewById(R.id.etNorthLat);
        southLatInput = v.findViewById(R.id.etSouthLat);
        westLonInput = v.findViewById(R.id.etWestLon);
        eastLonInput = v.findViewById(R.id.etEastLon);

        radiusValue=v.findViewById(R.id.tvRadiusValue);
        radiusSlider = v.findViewById(R.id.sliderRadius);
        // Starts from the radius that readArguments rounded to a multiple of 0.2.
        radiusSlider.setValue(this.radius);
        radiusSlider.addOnChangeListener(this::onRadiusChanged);
        // Shows the value with one decimal in the default locale; onRadiusChanged keeps the label
        // updated as the slider moves.
        radiusValue.setText(String.format(Locale.getDefault(),"%.1f km", radiusSlider.getValue()));

        searchTextInput = v.findViewById(R.id.etSearchText);

        keepSearchCheck=v.findViewById(R.id.btnKeepSearch);
        keepSearchCheck.setChecked(saveParams);

        ignoreBboxCheck=v.findViewById(R.id.btnIgnoreBoundingBox);
        ignoreBboxCheck.setVisibility(geocoderType==GeocoderProvider.GOOGLE? View.VISIBLE:View.GONE);
        // The checkbox shows the inverse of limitBbox. Its listener is added only after the state
        // is set.
        ignoreBboxCheck.setChecked(!limitBbox);
        ignoreBboxCheck.setOnCheckedChangeListener(this::onIgnoreBboxChanged);

        View btnClearResults = v.findViewById(R.id.btnClearResults);
        View btnSearch = v.findViewById(R.id.btnSearch);
        btnClearResults.setOnClickListener(this::onClearClick);
        btnSearch.setOnClickListener(this::onSearchClick);

        // searchString may be null, which leaves the field empty.
        searchTextInput.setText(this.searchString);
        selectionCount.setText(getString(R.string.addons_selected_count,0));

        // Locale.US always gives a dot as the decimal separator, so Double.parseDouble in the
        // getters and in performSearch can read the text back. Values have five decimals.
        centerLatInput.setText(String.format(Locale.US,"%.5f",centerLat));
        centerLonInput.setText(String.format(Locale.US,"%.5f",centerLon));
        northLatInput.setText(String.format(Locale.US,"%.5f",bbox[1]));
        southLatInput.setText(String.format(Locale.US,"%.5f",bbox[0]));
        westLonInput.setText(String.format(Locale.US,"%.5f",bbox[2]));
        eastLonInput.setText(String.format(Locale.US,"%.5f",bbox[3]));
    }

    private void readArguments(Bundle args) {
        this.centerLat = args.getDouble("lat", 0);
        this.centerLon = args.getDouble("lon", 0);
        singleSelection = args.getBoolean("single", false);
        // Null when the "bbox" argument is missing.
        bbox = args.getDoubleArray("bbox");
        limitBbox = args.getBoolean("limit_bbox", true);
        // -1, or any value outside 0 to 3, falls through to the default branch of the switch
        // below.
        int geocoder = args.getInt("geocoder", -1);

        this.searchString = args.getString("cadena");
        // An empty string is treated like a missing one, so finishWhenEmpty is true for both.
        if (searchString!=null && searchString.isEmpty()) this.searchString=null;
        finishWhenEmpty =searchString==null;
        // Converts the radius to tenths, raises an odd count by one tenth, then converts back. For
        // example 2.35 becomes 23, then 24, then 2.4; 1.25 becomes 12, stays even, and gives 1.2.
        radius = (int) (args.getFloat("radius", 2.0f) * 10);
        if (radius % 2f != 0) radius++;
        radius /= 10;
        saveParams=args.getBoolean("saveParams");

        switch(geocoder){
                case 0: geocoderType= GeocoderProvider.GOOGLE;break;
                case 1: geocoderType= GeocoderProvider.IGN;break;
                case 2: geocoderType= GeocoderProvider.DAUM;break;
                case 3: geocoderType= GeocoderProvider.NOMINATIM;break;
                default:
                    // BuildFlags.useIgnOnly forces IGN whatever the preferences say.
                    if (BuildFlags.useIgnOnly){
                        geocoderType = GeocoderProvider.IGN;
                    }else{
                        // The "geo_server" preference must hold an enum constant name; valueOf
                        // throws IllegalArgumentException for any other string.
                        String stype = Prefs.get(Aplicacion.instance.config.prefsContext).getString("geo_server", "GOOGLE");
                        geocoderType = GeocoderProvider.valueOf(stype);
                    }
                break;
        }

        this.geocoder=Geocoder2.forProvider(geocoderType);
    }


    /**
     * route is passed back to the caller as the "in_route" extra: true when the user picks the
     * route option, false for the overlay option.
     */
    private void finishWithResults(boolean route){
        Activity ac= this.getActivity();
        // Does nothing once the fragment is detached from its activity.
        if (ac==null) return;
        Intent data = new Intent();
        List<Waypoint> selectedWaypoints = new ArrayList<>();

        int count=0;
        for (Address poi : results) {
            if (!poi.getExtras().getBoolean("orux_ckd")) continue;
            String desc=poi.getExtras().getString("orux_desc", "");
            // plain text descriptions get HTML line breaks
            if (!desc.contains("<br/>")){desc=desc.replace("\n","<br/>\n");}
            // Ticked places without both coordinates are skipped and not counted.
            if (poi.hasLatitude() && poi.hasLongitude()) {
                // The constructor takes longitude before latitude.
                Waypoint wp = new Waypoint(null, 0, 0,
                        poi.getLongitude(), poi.getLatitude(),
                        0, new Date(), 1,
                        poi.getFeatureName(),
                        desc  );
                wp.icon =poi.getExtras().getString("orux_icon");
                wp.alpha=0.5f;
                selectedWaypoints.add(wp);
                count++;

            }
            // The check runs after each ticked place. Once the 1000th waypoint is added, count is
            // 1000, the limit message is shown and the loop stops, so at most 1000 waypoints are
            // returned.
            if (count>999) {
                Aplicacion.instance.showMessage(R.string.limit_10000, 0, 3);
                break;
            }
        }
        Waypoint[] result= selectedWaypoints.toArray(new Waypoint[0]);
        // The waypoint array goes through the application object under "pois_data"; the result
        // Intent carries only the "in_route" flag.
        app.putExtra("pois_data",result );
        data.putExtra("in_route", route);
        ac.setResult(ac.RESULT_OK, data);
        ac.finish();
    }

    private void confirmSelection() {
        Activity ac= this.getActivity();
        if (ac==null) return;

        boolean selected=false;
        // The loop stops at the first ticked place, because only whether any place is ticked
        // matters here.
        for (Address poi : results) {
            if (!poi.getExtras().getBoolean("orux_ckd")) continue;
            selected=true;
            break;
        }
        if (selected) {
            // The negative button chooses the overlay and the positive button chooses the route;
            // both end in finishWithResults.
            new AlertDialogBuilder.Builder(getContext()).setTitle(R.string.options).setCancelable(true)
                    .setMessage(R.string.ask_overlay_route)
                    .setNegativeButton(R.string.overlay,this::onOverlayChosen)
                    .setPositiveButton(R.string.to_route,this::onRouteChosen)
                    .create().show();
        } else {
            if (finishWhenEmpty) {
                ac.finish();
            } else {
                Aplicacion.instance.showMessage(R.string.nothing_sel, 0, 3);
            }
        }
    }

    /**
     * Flips the flag on every result, including places without coordinates that finishWithResults
     * would skip.
     */
    private void invertSelection() {
        for (Address poi : results){
            poi.getExtras().putBoolean("orux_ckd", !poi.getExtras().getBoolean("orux_ckd"));
        }
        updateSelectionCount();
        // Redraws every row so the checkboxes show the new flags.
        adapter.notifyDataSetChanged();
    }

    private void selectAll(boolean b) {
        for (Address poi : results){
            poi.getExtras().putBoolean("orux_ckd", b);
        }
        updateSelectionCount();
        adapter.notifyDataSetChanged();
    }

    /**
     * The task captures the bbox array itself, so later edits by performSearch are visible to a
     * task that has not yet read it.
     */
    private void startSearch(String currentQuery, double latitud, double longitud, double[] bbox, boolean limitBbox) {
        GeocodeTask task=new GeocodeTask(){
            private void showError(){
                app.showMessage(R.string.error_geocoding, Toast.LENGTH_LONG);
            }
            private void showResults(MiSherlockFragmentActivity ac,List<Address> foundAddresses){
                // Returns early when the activity is finishing or destroyed, before any view is
                // touched.
                if (ac.destroyed || ac.isFinishing()) return;
                progressBar.setVisibility(View.GONE);
                // A null list, which is what a geocoder exception leaves, takes the empty branch.
                // After an error, the user therefore sees the geocoding error message followed by
                // the no-address message.
                if (foundAddresses != null && !foundAddresses.isEmpty()) {
                    // Sorts ascending by "orux_dist". A place without that extra reads as 0 and
                    // sorts first.
                    foundAddresses.sort((p1, p2) -> compareDistance(p1, p2));
                    // Replaces the list reference. The adapter reads the field, so it shows the
                    // new list after the notify below.
                    results=foundAddresses;
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyText.setVisibility(View.GONE);
                    errorText.setVisibility(View.GONE);
                    if (!singleSelection) selectionToolbar.setVisibility(View.VISIBLE);
                    resultsHeader.setVisibility(View.VISIBLE);
                    resultsHeader.setText(getString(R.string.addons_results_count,foundAddresses.size()));
                    adapter.notifyDataSetChanged();
                } else {
                    resultsHeader.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    selectionToolbar.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    app.showMessage(R.string.noaddress, Toast.LENGTH_LONG);
                }

            }
            private static int compareDistance(Address p1, Address p2){
                double dist1=p1.getExtras().getDouble("orux_dist");
                double dist2=p2.getExtras().getDouble("orux_dist");
                return Double.compare(dist1, dist2);
            }

            @Override
            public void run() {
                // Requires the host activity to be a MiSherlockFragmentActivity. Returns at once
                // if the fragment is already detached.
                MiSherlockFragmentActivity ac=(MiSherlockFragmentActivity) getActivity();
                if (ac == null) return;
                List<Address> list = null;
                try {
                    list = PoiSearchFragment.this.geocoder.geocode(currentQuery, latitud, longitud, bbox, limitBbox);
                    // A cancelled task returns without posting anything to the UI thread.
                    if (cancelled) return;
                } catch (Exception e) {
                    ac.runOnUiThread(this::showError);
                }
                List<Address> finalList = list;
                // The copy into finalList is needed because the lambda can capture only an
                // effectively final variable.
                ac.runOnUiThread(() -> showResults(ac, finalList));
            }
        };
        // The progress bar is shown before the task is submitted, and showResults hides it.
        progressBar.setVisibility(View.VISIBLE);
        app.getWorkerExecutor().submit(task);

    }

    /**
     * Any state other than VISIBLE, INVISIBLE included, counts as collapsed and becomes VISIBLE.
     */
    public static void toggleCollapse(@NonNull View layout, View header) {
        boolean isExpanded = layout.getVisibility()==View.VISIBLE;
        layout.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
    }

    private void updateSelectionCount() {
        int conta=0;
        for (Address poi : results){
            if (poi.getExtras().getBoolean("orux_ckd")) conta++;
        }
        selectionCount.setText(getString(R.string.addons_selected_count, conta));
    }

    /**
     * Returns a new array in the order south, north, west, east. If any field fails to parse, a
     * toast is shown and the stored bbox array itself is returned instead.
     */
    public double[] getBoundingBox() {
        double[] result=new double[4];
        try {
            result[1] = Double.parseDouble(northLatInput.getText().toString().trim());
            result[3] = Double.parseDouble(eastLonInput.getText().toString().trim());
            result[2] = Double.parseDouble(westLonInput.getText().toString().trim());
            result[0] = Double.parseDouble(southLatInput.getText().toString().trim());
            return result;
        } catch (Exception e) {
            Aplicacion.instance.showToastMessage(getString(R.string.addons_error_invalid_coordinates), Toast.LENGTH_SHORT, 3);
            return bbox;
        }
    }

    public String getSearchText(){ return searchTextInput.getText().toString().trim();}

    public boolean isIgnoreBbox(){ return ignoreBboxCheck.isChecked();}

    /**
     * If the field does not parse, returns the centre last stored by readArguments or
     * performSearch.
     */
    public double getCenterLat(){try { return Double.parseDouble(centerLatInput.getText().toString().trim()); } catch(Exception e){ return centerLat;} }
    public double getCenterLon(){try { return Double.parseDouble(centerLonInput.getText().toString().trim()); } catch(Exception e) {return centerLon;} }
    public float getRadius(){ return  radiusSlider.getValue();}
    public boolean isKeepSearch(){ return keepSearchCheck.isChecked(); }

    /**
     * When limitBbox is false, no coordinate input is read, and the search reuses the stored
     * centre and the bbox array as they are.
     */
    private void performSearch() {
        searchString = searchTextInput.getText().toString().trim();
        if(limitBbox) {
            if( pointRadiusMode) {
                try {
                    centerLat = Double.parseDouble(centerLatInput.getText().toString().trim());
                    centerLon = Double.parseDouble(centerLonInput.getText().toString().trim());
                } catch (Exception ex) {
                    Aplicacion.instance.showToastMessage
                            (getString(R.string.addons_error_invalid_center_coordinates), Toast.LENGTH_SHORT, 3);
                    return;
                }
                double radiusKm = radiusSlider.getValue();
                // Fills bbox in place with the box that GeoMath2 computes around the centre for
                // radiusKm.
                BoundingBox bb = GeoMath2.INSTANCE.boundingBox(centerLat, centerLon, radiusKm);
                bbox[1] = bb.getNorth();
                bbox[3] = bb.getEast();
                bbox[2] = bb.getWest();
                bbox[0] = bb.getSouth();
            } else {
                try {
                    // If a later field fails, the edges already parsed stay written into bbox
                    // before the method returns.
                    bbox[1] = Double.parseDouble(northLatInput.getText().toString().trim());
                    bbox[3] = Double.parseDouble(eastLonInput.getText().toString().trim());
                    bbox[2] = Double.parseDouble(westLonInput.getText().toString().trim());
                    bbox[0] = Double.parseDouble(southLatInput.getText().toString().trim());
                } catch (Exception ex) {
                    Aplicacion.instance.showToastMessage
                            (getString(R.string.addons_error_invalid_coordinates), Toast.LENGTH_SHORT, 3);
                    return;
                }
            }

        }
        startSearch(searchString, centerLat, centerLon, bbox, limitBbox);
        // Toggles the collapsible form, so it closes the form when it was open.
        searchHeader.performClick();
    }

    private void onOverlayChosen(DialogInterface dialog, int which) {
        finishWithResults(false);
    }

    private void onRouteChosen(DialogInterface dialog, int which) {
        finishWithResults(true);
    }

    private void onConfirmClick(View v) {
        confirmSelection();
    }

    private void onSelectAllClick(View v) {
        selectAll(true);
    }

    private void onSelectNoneClick(View v) {
        selectAll(false);
    }

    private void onInvertClick(View v) {
        invertSelection();
    }

    /**
     * The two mode buttons only switch the visible layout and the flag; nothing is read until the
     * next search.
     */
    private void onPointRadiusModeClick(View v) {
        pointRadiusLayout.setVisibility(View.VISIBLE);
        boundingBoxLayout.setVisibility(View.GONE);
        pointRadiusMode = true;
    }

    private void onBboxModeClick(View v) {
        pointRadiusLayout.setVisibility(View.GONE);
        boundingBoxLayout.setVisibility(View.VISIBLE);
        pointRadiusMode = false;
    }

    private void onRadiusChanged(@NonNull Slider slider, float value, boolean fromUser) {
        radiusValue.setText(String.format(Locale.getDefault(),"%.1f km", value));
    }

    /**
     * Keeps limitBbox in step with the checkbox, which performSearch then consults.
     */
    private void onIgnoreBboxChanged(CompoundButton buttonView, boolean isChecked) {
        limitBbox=!isChecked;
    }

    private void onClearClick(View v) {
        // Empties the shared list in place, so the adapter shows no rows after the notify below.
        results.clear();
        selectionToolbar.setVisibility(View.GONE);

        resultsHeader.setVisibility(View.GONE);
        searchTextInput.setText("");
        adapter.notifyDataSetChanged();
    }

    private void onSearchClick(View v) {
        performSearch();
    }

    private void showPoiDetails(Address address) {
        double distancia=0;
        // The stored distance is divided by 1000 before it goes to the dialog; a missing or
        // unreadable value gives 0.
        try{distancia=address.getExtras().getDouble("orux_dist")/1000.0;}catch (Exception e){}
        // A missing "orux_tags" extra gives an empty map, so the dialog always receives a map.
        HashMap<String,String> tags = (HashMap<String,String> )address.getExtras().getSerializable("orux_tags");
        if (tags==null) tags=new HashMap<>();
        // The id is always 0 and both string fields are always empty.
        PointOfInterest poi = new PointOfInterest(
                0L,
                address.getFeatureName(),
                "",
                "",
                address.getLatitude(),
                address.getLongitude(),
                tags,
                distancia);
        PoiDetailsDialog details = PoiDetailsDialog.Companion.create(poi);
        // Shown with the child fragment manager under the tag "details".
        details.show(getChildFragmentManager(), "details");
    }


}
