/*
 * Lets the user build a route on the map from a bottom-sheet panel, with a top sheet that shows
 * totals and a chart. Each point added by a map tap or pick, the GPS fix, a circular-trip request
 * or a freehand drag becomes a RoutePoint in routePoints. The leg ending at it is routed or drawn
 * straight and merged into the scratch track plannedRoute through attachTrackToPoint,
 * addSegmentFromRoute or connectRoutePoints. Router answers arrive later in callbacks held in
 * pendingCallbacks; answers with routeId above 0 are alternatives shown in three extra overlays,
 * and tapping one swaps it with the current leg. No-go points live in helperRoute and are sent
 * with requests for tools 0 and 1. Confirming copies plannedRoute, builds the final track on a
 * worker thread and hands it to the activity's handler before the panel closes.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Message;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityLogin;
import com.obdera.oruxmaps.actividades.ActivityMap2;
import com.obdera.oruxmaps.actividades.MapViewController;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.misviews.tools.TopSheetBehavior;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * As a map tool it receives taps, gestures and marker moves from the host, and as a map item it
 * answers hit tests for its route-point markers through collectItems. Most editing paths end in
 * refreshPlanner, which recomputes the top-sheet totals, restarts the chart task and redraws the
 * plan, so a new editing method should end the same way.
 */
public class RoutePlanner extends BottomSheetPanel implements MapToolListener, MapItemListener, ActivityMap2.IntCallback {
    /**
     * Full and reduced icon sets for the vehicle spinner. selectTool and showPlannerTweaks choose
     * carIcons, reducedIcons or no icons at all from the selected tool and the kind of profile
     * list in use.
     */
    public static final int[] carIcons = {com.obdera.oruxmapsbeta.R.drawable.car_fast, com.obdera.oruxmapsbeta.R.drawable.car_notolls, com.obdera.oruxmapsbeta.R.drawable.car_eco, com.obdera.oruxmapsbeta.R.drawable.fast_bike, com.obdera.oruxmapsbeta.R.drawable.mtb, com.obdera.oruxmapsbeta.R.drawable.walking, com.obdera.oruxmapsbeta.R.drawable.running, com.obdera.oruxmapsbeta.R.drawable.trekking, com.obdera.oruxmapsbeta.R.drawable.climbing, com.obdera.oruxmapsbeta.R.drawable.shortest};
    public static final int[] reducedIcons = {com.obdera.oruxmapsbeta.R.drawable.car_fast, com.obdera.oruxmapsbeta.R.drawable.walking, com.obdera.oruxmapsbeta.R.drawable.fast_bike};
    /**
     * Static, so BrouterSegments.checkSegments runs once per process, from the first planner
     * constructed, rather than each time the panel opens.
     */
    public static boolean brouterChecked;
    /**
     * routeOverlay, walkOverlay and returnOverlay show alternatives 1, 2 and 3 of the latest
     * request. A router answer with that routeId replaces the overlay's route, and a tap on one of
     * them selects it through dispatchHit and onRouteOverlayHit.
     */
    public final RouteOverlay routeOverlay;
    public final RouteOverlay walkOverlay;
    public final RouteOverlay returnOverlay;
    public final ActivityMap2 mapActivity;
    /**
     * Track that planning continues from, or null. Its last point becomes the first planner point,
     * and buildFinalTrack puts its segments and markers in front of the result through
     * appendInitialRoute.
     */
    public final Track initialRoute;
    /**
     * Route order of the plan's points. Type 0 is a point the user placed, type 1 a no-go point
     * whose marker sits in helperRoute, and type 2 a midpoint inserted when a long routed leg is
     * split. countRoutePoints, findNthActivePoint and the previous and next lookups see type 0
     * only, and each point's segmentPoints hold the leg that ends at it.
     */
    public final List routePoints = new ArrayList<>();
    /**
     * Provider for tool 2 only; dispatchRouteRequest sends tools 0 and 1 to offlineRouter,
     * together with the no-go markers.
     */
    public final RouteProvider onlineRouter = new RouteRequester();
    public final RouteProvider offlineRouter = new BRouterClient();
    /**
     * Told through onPanelToggled when the planner closes: true after a track was built by
     * finishPlanner, false after the user exits through exitRoutePlanner.
     */
    public final BottomSheetPanel.SheetListener mapListener;
    /**
     * Anchored at the last active point while showDistance is on; refreshRouteOverlays switches
     * its drawing on or off after each change and rebuilds its path.
     */
    public final MapLineOverlay locationOverlay = new MapLineOverlay(0xA0000098) {
        @Override
        public int getPriority() {
            return 402;
        }
    };
    /**
     * Vehicle names for tool 2, picked by the vehicle spinner's index in dispatchRouteRequest.
     */
    public final String[] entriesRoute;
    public final FormatSpinnerAdapter.SpinnerListener spinnerListener;
    /**
     * Profile names sent for tool 0, picked by the vehicle spinner's index. The constructor fills
     * them from custom names, the offline list or the fallback list; routeSubProfiles holds the
     * matching type names and is non-null only in the fallback case.
     */
    public final String[] routeProfiles;
    public final String[] routeSubProfiles;
    /**
     * Profile names sent for tool 1, picked by the same vehicle spinner index.
     */
    public final String[] routeProfilesOn;
    /**
     * Screen position where a freehand touch went down; addPointFromTouch turns it into the leg's
     * start once the finger is 5 m away from it.
     */
    public final float[] touchPoint = {0.0F, 0.0F};
    /**
     * Route callbacks still waiting for answers. Each callback added here removes itself once its
     * last expected answer arrives or once the planner is destroyed, and destroy clears whatever
     * is left.
     */
    public final ArrayList pendingCallbacks = new ArrayList<>();
    /**
     * Reused by dispatchHit for each overlay it tests; it is cleared before every use, so its
     * contents only matter inside that call.
     */
    public final List scratchList = new ArrayList<>();
    /**
     * Cache from profile name to whether its file exists, used for the track button.
     * checkProfileAvailability writes it on a worker thread and updateTrackButton reads it on the
     * main thread, so both lock on the map.
     */
    public final HashMap profileAvailability = new HashMap<>();
    /**
     * Inflated by addTopSheet into the activity's top-sheet container and removed from it again in
     * destroy.
     */
    public View topSheetView;
    /**
     * True in freehand mode, where onTouchStart, onGesture and onGestureEnd draw a leg from the
     * finger's path. onModeToggled keeps it and selectMode from being true together.
     */
    public boolean directLineMode;
    /**
     * True when a new leg is a straight line between points (addSegmentFromRoute) and a moved
     * point is reconnected by connectRoutePoints, with no router call.
     */
    public boolean selectMode;
    /**
     * The newest chart task; startChartTask cancels it before starting the next one, so an older
     * task does not keep running next to a newer one.
     */
    public GeocodeTask pendingTask;
    /**
     * Set while a return leg to the start is requested or shown. Adding points, no-go points, GPS
     * points and picks is refused with a toast until removeLastPoint, removeRoutePoint or a failed
     * return request clears it; openSearch does not check it.
     */
    public boolean returnPending;
    /**
     * The four top-sheet values written by updateStats: total distance, ascent, descent and summed
     * leg time.
     */
    public TextView distanceValue;
    public TextView altitudeUpValue;
    public TextView altitudeDownValue;
    public TextView timeValue;
    /**
     * Horizontal row of buttons in the bottom sheet; setupScrollArrows shows hint arrows while it
     * can scroll, and the tour scrolls it to either end.
     */
    public HorizontalScrollView scrollView;
    /**
     * Tool picker whose selection is the tool index; selectTool copies it to profileIndex and
     * resets it to 0 when the chosen tool is not available.
     */
    public FormatSpinnerAdapter mainSpinner;
    public boolean showDistance;
    /**
     * Vehicle picker. selectTool replaces this object, and typeSpinner too when the tool has a
     * type list, so code reads them through the fields at the moment of use.
     */
    public FormatSpinnerAdapter vehicleSpinner;
    public FormatSpinnerAdapter typeSpinner;
    /**
     * Layout around the type picker, visible only for tools whose profile has a type list.
     */
    public View brouterTypeLayout;
    public View spinner3Layout;
    /**
     * Return-to-start button. setToolSelectable(false) enables it once two user points lock the
     * tool, and beginRouting disables it while the return leg is pending.
     */
    public View roundButton;
    public View trackButton;
    /**
     * Top-sheet behaviour created in addTopSheet. collapseTopSheet sets state 4, a stats switch
     * turning on sets state 3, and the tour saves and restores the current state.
     */
    public TopSheetBehavior topSheet;
    /**
     * Radius for new no-go points in internal units. Stored and shown values are in display units
     * and are divided by config.distanceFactor, so a saved 2.0 with a factor of 2.0 gives 1.0.
     */
    public double searchRadius;
    /**
     * When true the router's direction markers go into the final track; when false buildFinalTrack
     * drops them and re-adds only the user points.
     */
    public boolean includeDirections = true;
    /**
     * Armed by onTouchStart in freehand mode and cleared by addPointFromTouch once the leg exists.
     * onGestureEnd treats a gesture that ends with it still set as one that never left the 5 m
     * circle and adds nothing.
     */
    public boolean dragging;
    public Track currentRoute; // the route that is being modified
    /**
     * When true the user's points stay as markers in the final track; when false buildFinalTrack
     * removes them.
     */
    public boolean includeWaypoints = true;
    /**
     * One entry per tool index 0 to 2, filled by setupProfiles, giving that tool's vehicle and
     * type lists and the preference keys of their selections.
     */
    public BrouterProfile[] profiles;
    /**
     * True when custom profile names were read and the config asks for them; routeProfiles then
     * holds those names and there is no type list.
     */
    public boolean customBrouterPresent;
    /**
     * When false, the constructor ignores stored tweaks and applyTweaks stores only this flag.
     */
    public boolean rememberSettings;
    /**
     * When true and tool 0 is selected, a finished freehand leg is sent to applyRoutePlan for
     * matching.
     */
    public boolean matchBrouter;
    public int profileIndex;   // selected routing tool
    public int altIdSetting;    // number of alternative routes to request
    /**
     * Time in milliseconds of the last return-pending toast from onTouchStart, used to show it at
     * most once per 6 seconds.
     */
    public long lastToastTime;
    /**
     * Chart shown or hidden together with graphButton by statsSwitch.
     */
    public LineChart graphChart;
    public View graphButton;
    /**
     * Circular-trip button. onPositionSet enables it from the first user point, onGestureEnd after
     * a real leg, and the removal methods while at least two user points remain.
     */
    public View circularButton;
    public RadioButton directLineRadio;
    public RadioButton selectRadio;
    /**
     * Texts for the three alternatives; updateRouteOverlays fills them and clearStats hides them.
     */
    public TextView segmentStatsView1;
    public TextView segmentStatsView2;
    public TextView segmentStatsView3;
    /**
     * Text for the whole plan, shown by updateRouteOverlays only while at least one alternative
     * text is visible.
     */
    public TextView totalStatsView;
    /**
     * Second stats panel, sized by PanelSizer in updateTopSheetSize and toggled by stats2Switch,
     * which selectTool unchecks and disables for tools above 1.
     */
    public View statsPanel2;
    public SwitchMaterial statsSwitch;
    public SwitchMaterial stats2Switch;
    /**
     * True when the constructor found a launch intent for the routing app. onPositionSet looks for
     * the intent again only while it is false, and sets it true when the intent is missing.
     */
    public boolean brouterMissing;
    /**
     * Last profile and sub profile sent by dispatchRouteRequest; buildFinalTrack writes them with
     * the route info of the final track.
     */
    public String selectedProfile;
    public String selectedSubProfile; // selected sub profile
    /**
     * Its length field is the summed length of all legs: it is shown through
     * formatDistance and grows by segment lengths. Its ascent and descent fields collect the climb
     * and drop of each leg.
     */
    public final Track plannedRoute = new Track();    // a scratch track with all the segments and markers
    /**
     * Markers come from addNogoPoint and leave through removeLastPoint. dispatchRouteRequest
     * appends them to the points of tool 0 and 1 requests, and the panel overlay draws them next
     * to the plan.
     */
    public final Track helperRoute = new Track();     // no-go areas

    /**
     * Builds the three alternative overlays and reads the profile lists and saved tweaks. The
     * panel's views are created later in show2, so the one step here that needs them, placing the
     * initial track's end point, is posted instead of run at once.
     */
    public RoutePlanner(ActivityMap2 activityMap, BottomSheetPanel.MapHost mapHost, MapContext mapContext, BottomSheetPanel.SheetListener sheetListener, Track track) {
        super(mapHost, mapContext);
        mapHost.addItem(locationOverlay);

        // Each alternative overlay returns a fixed priority of its own; setupOverlay then gives it
        // a border color and adds it to the host.
        routeOverlay = new RouteOverlay() {
            @Override
            public int getPriority() {
                return 234;
            }
        };
        setupOverlay(routeOverlay, 0xFF2E86C1);

        walkOverlay = new RouteOverlay() {
            @Override
            public int getPriority() {
                return 233;
            }
        };
        setupOverlay(walkOverlay, 0xFF17A589);

        returnOverlay = new RouteOverlay() {
            @Override
            public int getPriority() {
                return 232;
            }
        };
        setupOverlay(returnOverlay, 0xFFF1C40F);

        locationOverlay.setFlags(false, true, true, true, mapHost.convertPoints(new int[2]));
        this.mapActivity = activityMap;
        this.mapListener = sheetListener;
        entriesRoute = activityMap.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mq3_nt);

        // Fires when the vehicle or type choice changes; with two or more user points it offers to
        // recalculate the whole plan with the new choice.
        spinnerListener = i -> onRecalcAllRequest(activityMap, i);
        String[] profiles = BrouterSegments.getProfileNames(false);
        // Custom profiles are configured but no names could be read, so the access warning is
        // shown and the built-in lists below are used.
        if (profiles == null && Aplicacion.instance.config.useCustomBrouter) {
            BrouterSegments.showBrouterAccessWarning(activityMap);
        }
        // Custom names replace the built-in list only when the config asks for them, and they come
        // without a type list.
        if (profiles != null && Aplicacion.instance.config.useCustomBrouter) {
            // custom brouter profiles
            customBrouterPresent = true;
            routeProfiles = profiles;
            routeSubProfiles = null;
        } else if (Aplicacion.instance.config.brouterOffline) {
            // brouter profiles
            routeProfiles = activityMap.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_vh_br_off);
            routeSubProfiles = null;
        } else {
            // no local brouter profiles
            routeProfiles = activityMap.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod_no_broute);
            routeSubProfiles = activityMap.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod2_no_broute);
        }

        // online brouter profiles
        routeProfilesOn = activityMap.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_vh_br_on);

        initialRoute = track;
        // When planning continues an existing track, its last point becomes the first planner
        // point; onPositionSet uses views that show2 creates, which is why the call is posted.
        if (track != null) {
            final TrackPoint trackPoint = track.getLastPoint();
            if (trackPoint != null) {
                int[] screen = mapHost.getTrack().getProjection().toPixel(trackPoint.lat, trackPoint.lon, new int[]{0, 0});
                Aplicacion.instance.post(() -> moveToCoordinate(trackPoint, screen));
            }
        }

        // load preferences !!
        SharedPreferences pref = PreferenceStore.getDefault();
        // Tweaks are read back only when the user chose to keep them; otherwise the field defaults
        // stay and the radius falls back to 1.0 display unit.
        this.rememberSettings = pref.getBoolean("kp_rp_set", true);

        if (rememberSettings) {
            // The saved value is in display units, e.g. 1.5 with a distanceFactor of 3.0 gives 0.5
            // internally, and showPlannerTweaks multiplies by the factor again to show it.
            this.searchRadius = pref.getFloat("rad_rp_se", 1.0F) / Aplicacion.instance.config.distanceFactor;
            this.includeWaypoints = pref.getBoolean("wpts_rp_set", true);
            this.includeDirections = pref.getBoolean("dirs_rp_set", true);
            this.matchBrouter = pref.getBoolean("mtch_br_p", false);
            this.showDistance = pref.getBoolean("sh_di_cur", false);
            this.altIdSetting = pref.getInt("br_sp_altids", 2);
        } else {
            this.searchRadius = 1.0 / Aplicacion.instance.config.distanceFactor;
        }
        refreshRouteOverlays();

        // True here means the launch intent exists; onPositionSet looks again only while the flag
        // is false.
        brouterMissing = getBrouterIntent() != null;
        if (!brouterChecked) {
            brouterChecked = true;
            BrouterSegments.checkSegments(activityMap, true, false, true);
        }
    }

    /**
     * Replaces whatever is in the top-sheet container with the statistics layout and attaches a
     * TopSheetBehavior to that container. The peek height is set through accept, and the collapse
     * to state 4 is posted to run after this call.
     */
    public final void addTopSheet() {
        // add topsheet
        final ViewGroup rootView = (ViewGroup) sheetView.getRootView().findViewById(com.obdera.oruxmapsbeta.R.id.ts);
        rootView.removeAllViews();
        this.topSheetView = View.inflate(mapActivity, com.obdera.oruxmapsbeta.R.layout.topsheet_data, null);
        final int top = mapActivity.getCursorMode();
        // A positive cursor-mode value pads the sheet's top by that value less 8 dp, e.g. 200 px
        // at density 2 gives 184 px.
        if (top > 0) topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.top_pad).setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (top - Aplicacion.instance.config.density * 8.0F)));
        rootView.addView(topSheetView);
        this.topSheet = TopSheetBehavior.from(rootView);
        // Passes 2 in landscape and 1 otherwise, though accept sets the same peek height for both.
        accept(mapActivity.isLandscape() ? 2 : 1);
        Aplicacion.instance.post(this::collapseTopSheet);
    }

    /**
     * Sets the peek height to 60 dp whatever the argument, e.g. 120 px at density 2.
     */
    @Override
    public void accept(int state) {
        topSheet.setPeekHeight((int) (Aplicacion.instance.config.density * 60.0F));
    }

    /**
     * Builds the panel after the superclass has shown it, adding the top sheet first because many
     * lookups below search topSheetView. It hands plannedRoute and helperRoute to the panel's own
     * overlay, wires the buttons and switches, creates the three spinners from saved selections
     * and lets selectTool rebuild the vehicle and type spinners for the restored tool.
     */
    @Override
    public void show2(ViewGroup parent, int orientation, int position) {
        super.show2(parent, orientation, position);

        // add topsheet first
        addTopSheet();

        mapActivity.registerRoutePanel(this);

        // load preferences ;-)
        SharedPreferences defaultPrefs = PreferenceStore.getDefault();
        // show the route
        plannedRoute.flags = 1;
        ((RouteOverlay) item).setRoutes(plannedRoute, helperRoute);

        // load individual views
        scrollView = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.hsv);
        totalStatsView = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.tv_r0);
        segmentStatsView1 = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.tv_r1);
        segmentStatsView2 = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.tv_r2);
        segmentStatsView3 = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.tv_r3);
        graphChart = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.ll_graph);
        (graphButton = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_rf1)).setOnClickListener(this::onGraphReloadClick);
        (trackButton = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_tk)).setOnClickListener(this::onTkClick);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_wpt).setOnClickListener(this::onSearchWptClick);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_map).setOnClickListener(this::onSearchMapClick);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_on).setOnClickListener(this::onSearchOnlineClick);
        statsSwitch = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sw_stats);
        statsSwitch.setOnCheckedChangeListener(this::onStatsToggled);
        statsPanel2 = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.ns_stats2);
        stats2Switch = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sw_stats2);
        stats2Switch.setOnCheckedChangeListener(this::onStats2Toggled);
        // Radio buttons for the three input modes, routed drawing, straight select lines and
        // freehand direct lines; onModeToggled maps them onto directLineMode and selectMode.
        final RadioButton drawRadio = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.rb_rp);
        selectRadio = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.rb_sl);
        directLineRadio = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.rb_dl);
        CompoundButton.OnCheckedChangeListener listener = this::onModeToggled;
        drawRadio.setOnCheckedChangeListener(listener);
        selectRadio.setOnCheckedChangeListener(listener);
        directLineRadio.setOnCheckedChangeListener(listener);
        (roundButton = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_round)).setEnabled(false);
        // Starts disabled; setToolSelectable enables it once two user points lock the tool.
        roundButton.setOnClickListener(this::onRoundClicked);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_gos).setOnClickListener(this::onAddGpsClicked);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_tweaks).setOnClickListener(this::onTweaksClicked);
        final ImageButton ib_help = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.ib_help);
        ib_help.setOnClickListener(this::onHelpClick);
        final ImageButton Bt_ok = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_ok);
        sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.ib_streetview).setOnClickListener(this::onStreetViewClick);


        // top sheet view
        View viewA = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.col1);
        TextView tv_up = viewA.findViewById(com.obdera.oruxmapsbeta.R.id.tv_up);
        tv_up.setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsbeta.R.drawable.dash_distance, 0, 0);
        distanceValue = viewA.findViewById(com.obdera.oruxmapsbeta.R.id.tv_down);

        View viewB = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.col2);
        tv_up = viewB.findViewById(com.obdera.oruxmapsbeta.R.id.tv_up);
        tv_up.setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsbeta.R.drawable.dash_altitude_up, 0, 0);

        altitudeUpValue = viewB.findViewById(com.obdera.oruxmapsbeta.R.id.tv_down);

        View viewC = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.col3);
        tv_up = viewC.findViewById(com.obdera.oruxmapsbeta.R.id.tv_up);
        tv_up.setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsbeta.R.drawable.dash_altitude_down, 0, 0);
        altitudeDownValue = viewC.findViewById(com.obdera.oruxmapsbeta.R.id.tv_down);

        View viewD = topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.col4);
        tv_up = viewD.findViewById(com.obdera.oruxmapsbeta.R.id.tv_up);
        tv_up.setCompoundDrawablesWithIntrinsicBounds(0, com.obdera.oruxmapsbeta.R.drawable.dash_time_recording_track, 0, 0);
        timeValue = viewD.findViewById(com.obdera.oruxmapsbeta.R.id.tv_down);

        setupScrollArrows();

        // prepare profile information
        setupProfiles();

        this.brouterTypeLayout = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_tipo_brouter_t);
        spinner3Layout = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.spinner3_p);
        // The tool list shows one icon in offline-only builds and three otherwise; the saved
        // selection comes from _sp3_val, which savePreferences writes.
        mainSpinner = new FormatSpinnerAdapter((AmazingSpinner) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.spinner3), (TextInputLayout) spinner3Layout,
                mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod3_tool),
                BuildFlags.offlineOnly ? new int[]{com.obdera.oruxmapsbeta.R.drawable.botones_phone} : new int[]{com.obdera.oruxmapsbeta.R.drawable.botones_phone, com.obdera.oruxmapsbeta.R.drawable.maps_online, com.obdera.oruxmapsbeta.R.drawable.maps_online},
                defaultPrefs.getInt("_sp3_val", 0));
        vehicleSpinner = new FormatSpinnerAdapter((AmazingSpinner) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_veh_brouter), mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod), defaultPrefs.getInt("_sp11_val", 0));
        typeSpinner = new FormatSpinnerAdapter((AmazingSpinner) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_tipo_brouter), mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod2), defaultPrefs.getInt("_sp22_val", 0));
        mainSpinner.setListener(this::onToolSelected);
        // With set false nothing is saved first. selectTool replaces the vehicle spinner built
        // above, and the type spinner when the tool has a type list, with ones for the restored
        // tool.
        selectTool(mainSpinner.getSelection(), false);
        vehicleSpinner.setListener(spinnerListener);
        typeSpinner.setListener(spinnerListener);

        final View Bt_nogo = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_nogo);

        Bt_ok.setOnClickListener(this::onOkClick);

        ImageButton Bt_del = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_del);
        Bt_del.setOnClickListener(this::onDeleteClick);

        ImageButton Bt_cancel = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_cancel);
        Bt_cancel.setOnClickListener(this::onCancelClick);

        ImageButton Bt_add = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_add);
        Bt_add.setOnClickListener(this::onAddClick);

        Bt_nogo.setOnClickListener(this::onNogoClick);

        // The tour starts on its own only while the sc_rp_1 flag is true or unset; the flag is
        // cleared before starting, so later openings skip it and the help button starts it
        // instead.
        if (defaultPrefs.getBoolean("sc_rp_1", true)) {
            final SharedPreferences.Editor edit = defaultPrefs.edit();
            edit.putBoolean("sc_rp_1", false).apply();
            startShowcase();
        }

        // circular
        (circularButton = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.bt_circular)).setEnabled(false);
        // Starts disabled like the return button; onPositionSet enables it from the first user
        // point.
        circularButton.setOnClickListener(this::onCircularClick);
    }

    /**
     * Shows a hint arrow on each side of the horizontal button row while more buttons lie that
     * way. On layout the arrows follow canScrollHorizontally and the scroll range is stored in
     * depthCounter; on scroll an arrow shows only while more than 30 dp remain in its direction.
     */
    public final void setupScrollArrows() {
        // scroll hint arrows
        final ImageView ivLeft = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Iv_001);
        ivLeft.setBackgroundResource(!Aplicacion.instance.config.darkMode ? com.obdera.oruxmapsbeta.R.drawable.fondo_orux_recuadro_rojo_lt : com.obdera.oruxmapsbeta.R.drawable.fondo_orux_recuadro_rojo_dt);
        final ImageView ivRight = sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.Iv_002);
        ivRight.setBackgroundResource(!Aplicacion.instance.config.darkMode ? com.obdera.oruxmapsbeta.R.drawable.fondo_orux_recuadro_rojo_lt : com.obdera.oruxmapsbeta.R.drawable.fondo_orux_recuadro_rojo_dt);
        final DepthCounter depthCounter = new DepthCounter();
        scrollView.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            ivLeft.setVisibility(scrollView.canScrollHorizontally(-1) ? View.VISIBLE : View.GONE);
            ivRight.setVisibility(scrollView.canScrollHorizontally(1) ? View.VISIBLE : View.GONE);
            // Scroll range is the children's width less the visible width, e.g. one 1500 px child
            // in a 1000 px view gives 500; getChildAt(0) needs at least one child.
            depthCounter.value = scrollView.getChildCount() * scrollView.getChildAt(0).getWidth() - scrollView.getWidth();
        });
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            // left and right are true while the matching arrow is hidden, so setVisibility runs
            // only when that state flips.
            boolean left = true;
            boolean right = false;
            final int threshold = (int) (Aplicacion.instance.config.density * 30.0F);

            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // At density 2 the threshold is 60 px: the left arrow shows once scrollX passes
                // 60, and with a range of 500 the right arrow hides from scrollX 440, where 500 -
                // 440 is no longer above 60.
                if (scrollX > threshold) {
                    if (left) {
                        ivLeft.setVisibility(View.VISIBLE);
                        left = false;
                    }
                } else if (!left) {
                    ivLeft.setVisibility(View.GONE);
                    left = true;
                }
                if (depthCounter.value - scrollX > threshold) {
                    if (right) {
                        ivRight.setVisibility(View.VISIBLE);
                        right = false;
                    }
                } else if (!right) {
                    ivRight.setVisibility(View.GONE);
                    right = true;
                }
            }
        });
    }
// generic listeners

    public final void onHelpClick(View v) {
        onHelpClicked();
    }

    public final void onStreetViewClick(View v) {
        openStreetView();
    }

    public final void onToolSelected(int i) {
        selectTool(i, true);
    }

    public final void onOkClick(View v) {
        createRoute();
    }

    public final void onDeleteClick(View v) {
        removeLastPoint();
    }

    public final void onCancelClick(View v) {
        onExitClicked();
    }

    public final void onAddClick(View v) {
        addCurrentLocation();
    }

// tool listeners

    public final void onNogoClick(View v) {
        addNogoPoint();
    }

    public final void onCircularClick(View v) {
        showCircularDialog();
    }

    private void onTkClick(View view) {
        openProfileTracks();
    }

    /**
     * Shows or hides the chart and its zoom button together; turning them on also moves the top
     * sheet to state 3.
     */
    public final void onStatsToggled(CompoundButton button, boolean checked) {
        graphChart.setVisibility(checked ? View.VISIBLE : View.GONE);
        graphButton.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked) topSheet.setState(3);
    }

    /**
     * The same for the second stats panel, which selectTool unchecks and disables for tools above
     * 1.
     */
    public final void onStats2Toggled(CompoundButton button, boolean checked) {
        statsPanel2.setVisibility(checked ? View.VISIBLE : View.GONE);
        if (checked) topSheet.setState(3);
    }

    /**
     * A checked event sets the radio's own mode and clears the other flag, while an unchecked
     * event only clears its own flag, so the pair of events fired when switching radios leaves one
     * mode set. The draw radio clears both flags when checked.
     */
    private void onModeToggled(CompoundButton button, boolean checked) {
        if (button == directLineRadio) {
            if (checked) selectMode = false;
            directLineMode = checked;
        } else if (button == selectRadio) {
            selectMode = checked;
            if (checked) directLineMode = false;
        } else if (checked) {
            directLineMode = false;
            selectMode = false;
        }
    }

    private void onRoundClicked(View view) {
        beginRouting();
    }

    private void onAddGpsClicked(View view) {
        addCurrentPosition();
    }

    private void onTweaksClicked(View view) {
        showPlannerTweaks();
    }

    private void onGraphReloadClick(View view) {
        ChartUtils.zoomToPositionWindow(graphChart);
    }

    /**
     * Adds a point at the host's last location with terrain altitude from Geodesy, values below
     * -1000 becoming 0. ui is false, so the tap test against the alternative overlays is skipped,
     * and updateStats refreshes the totals at once.
     */
    private void addCurrentLocation() {
        final Location lastLocation = host.getLastLocation();
        float altitude = Geodesy.getInstance().altitudeAt(lastLocation.getLatitude(), lastLocation.getLongitude());
        if (altitude < -1000.0F) altitude = 0.0F;
        onPositionSet(null, lastLocation.getLatitude(), lastLocation.getLongitude(), altitude, host.convertPoints(null), false);
        updateStats();
    }

    private void onSearchMapClick(View view) {
        openMapPick();
    }

    private void onSearchOnlineClick(View view) {
        openSearch();
    }

    @Override
    public boolean isFullScreen() {
        return true;
    }

    @Override
    public boolean isPanAllowed() {
        return true;
    }

    @Override
    public boolean isInteractive() {
        return !directLineMode;
    }

    /**
     * Exit needs confirmation; only the positive button reaches exitRoutePlanner, which saves the
     * spinner choices first.
     */
    private void onExitClicked() {
        new AlertDialogBuilder.Builder(mapActivity)
                .setType(3)
                .setMessage(com.obdera.oruxmapsbeta.R.string.exit_route_planer)
                .setPositiveButton(com.obdera.oruxmapsbeta.R.string.yes, (dialog, which) -> exitRoutePlanner(dialog, which))
                .setNegativeButton(com.obdera.oruxmapsbeta.R.string.no, null)
                .create().show();
    }

    /**
     * Removes the four overlays this class added to the host and the top sheet from its parent,
     * and drops the pending callbacks; callbacks that still fire check destroyed and return early.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (locationOverlay != null) host.removeItem(locationOverlay);
        if (routeOverlay != null) host.removeItem(routeOverlay);
        if (walkOverlay != null) host.removeItem(walkOverlay);
        if (returnOverlay != null) host.removeItem(returnOverlay);
        if (topSheetView != null && topSheetView.getParent() != null) {
            ((ViewGroup) topSheetView.getParent()).removeView(topSheetView);
            topSheetView.setVisibility(View.GONE);
            mapActivity.removeListener(this);
        }
        pendingCallbacks.clear();
    }

    /**
     * In freehand mode this records the touch start and arms dragging. With a return leg pending
     * it refuses and toasts at most once per 6 seconds, e.g. touches at 0 s, 4 s and 7 s toast at
     * 0 s and 7 s.
     */
    @Override
    public void onTouchStart(float x, float y) {
        if (directLineMode) {
            if (returnPending) {
                final long millis = System.currentTimeMillis();
                if (millis - lastToastTime > 6000L) {
                    lastToastTime = millis;
                    mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
                }
                return;
            }
            dragging = true;
            touchPoint[0] = x;
            touchPoint[1] = y;
        }
    }

    /**
     * Freehand drawing. While dragging is armed, addPointFromTouch must first create the leg, and
     * until the finger is 5 m from the start the gesture is consumed without effect. After that
     * each move appends the finger position to the end point's segment and drags the end marker
     * and the pending path along. Returns false outside freehand mode, for multi-touch and while a
     * return leg is pending.
     */
    @Override
    public boolean onGesture(boolean multiTouch, float x, float y, float dx, float dy) {
        if (!returnPending && !multiTouch && directLineMode) {
            int[] screen = this.host.projectPoints((int) x, (int) y, null);
            double[] coords = this.host.getMapOverlay().toLatLon(screen[0], screen[1], new double[2]);
            if (dragging && !addPointFromTouch(coords)) return true;
            // findNthActivePoint(0) is the newest user point, which is the end marker
            // addPointFromTouch created and which owns the drawn segment.
            final RoutePoint last = findNthActivePoint(0);
            if (last != null && last.segmentPoints != null) {
                final PolylineShape segment = (PolylineShape) last.segmentPoints.get(0);
                TrackPoint lastPoint = segment.lastPoint();
                // Moves closer than 5 m to the segment's last vertex are consumed without adding a
                // vertex, which thins the line.
                if (lastPoint != null && GeoUtils.distanceBetween(coords[0], coords[1], lastPoint.lat, lastPoint.lon) < 5.0) {
                    // check if < 5 meters
                    return true;
                }
                float altitude = Geodesy.getInstance().altitudeAt(coords[0], coords[1]);
                // A value of -9999 or below, or NaN, for which the comparison is also false, is
                // stored as 0.
                if (!(altitude > -9999.0F)) altitude = 0.0F;
                // Built with longitude first, as every TrackPoint in this class is.
                segment.addPoint(new TrackPoint(coords[1], coords[0], altitude, 0L), false);
                if (lastPoint != null) segment.length += lastPoint.distance;
                MapOverlayItem marker = last.marker;
                marker.latitude = coords[0];
                marker.longitude = coords[1];
                marker.altitude = altitude;
                // x and y carry the marker's screen position, the same values passed as
                // the first two Waypoint arguments.
                marker.x = screen[0];
                marker.y = screen[1];
                ((RouteOverlay) item).extendPendingPath(marker.x, marker.y);
                return true;
            }
        }
        return false;
    }

    /**
     * Finishes a freehand leg. If dragging was still set, the finger never left the 5 m circle and
     * nothing was created. Otherwise the drawn segment's length, ascent and descent are added to
     * the plan, the end point gets its length and an estimated time, and a segment of one point or
     * less is removed again through removeLastPoint.
     */
    @Override
    public void onGestureEnd() {
        boolean wasDragging = this.dragging;
        this.dragging = false;

        if (!wasDragging && this.directLineMode && !this.returnPending) {
            final RoutePoint last = this.findNthActivePoint(0);
            if (last != null && last.segmentPoints != null) {
                if (!last.segmentPoints.isEmpty()) {
                    PolylineShape segment = (PolylineShape) last.segmentPoints.get(0);
                    plannedRoute.length += segment.length;
                    // timeForDistance runs before distanceMeters is set, so this leg is not part
                    // of the average speed it uses.
                    last.timeSeconds = timeForDistance(segment.length);
                    last.distanceMeters = segment.length;
                    final Track track = new Track();
                    // A throwaway track wraps the segment so TrackStorage.attach can process it;
                    // the segment is then pointed back at plannedRoute.
                    track.setSegments(List.of(segment));
                    TrackStorage.attach(track);
                    segment.overlay = plannedRoute;
                    plannedRoute.ascent += segment.ascent;
                    plannedRoute.descent += segment.descent;
                    plannedRoute.setSimplifiedPoints(null);
                    ((RouteOverlay) this.item).clearPendingPath();

                    // update stats
                    refreshPlanner();
                    // clean up if there is some empty segment
                    if (segment.size() <= 1) removeLastPoint();
                    else {
                        // A real leg lets a return trip and a circular trip start.
                        roundButton.setEnabled(true);
                        circularButton.setEnabled(true);
                    }

                    // Alternatives belonged to an earlier request, so they are cleared now that a
                    // new leg exists.
                    clearStats();

                    // Matching runs only for tool 0; the sub profile is passed only when the
                    // fallback type list exists.
                    if (this.matchBrouter && this.profileIndex == 0) {
                        // match the drawn line to the roads
                        String profile = this.routeProfiles[this.vehicleSpinner.getSelection()];
                        String option = null;
                        if (this.routeSubProfiles != null) {
                            option = this.routeSubProfiles[this.typeSpinner.getSelection()];
                        }

                        this.applyRoutePlan(track, profile, option);
                    }
                }
            }
        }
    }

    @Override
    public void onPinch(float x1, float y1, float x2, float y2) {
    }

    @Override
    public void onIdle() {
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    @Override
    public boolean isScrollable2() {
        return true;
    }

    private void onSearchWptClick(View view) {
        openWaypoints();
    }

    @Override
    public void onPositionSet(MapOverlayItem newPoint, double lat, double lon, float alt, int[] screen, boolean ui) {
        // ui true marks a real map tap: if it lands on an alternative overlay, that alternative is
        // selected and no point is added. Other callers pass false and skip this test.
        if (ui) {
            MapContext.TouchArea area = ((MapViewController) this.host).createTouchArea(screen[0], screen[1], lat, lon);
            if (this.dispatchHit(routeOverlay, area, scratchList) || this.dispatchHit(walkOverlay, area, scratchList) || this.dispatchHit(returnOverlay, area, scratchList)) {
                updateRouteOverlays();
                return;
            }
        }

        // A pending return leg blocks new points until it is removed or fails.
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }

        // Applies to tool 0 in routing mode while brouterMissing is false: a missing launch intent
        // sets the flag, shows the install dialog and drops this point.
        if (profileIndex == 0 && !brouterMissing && !selectMode && !directLineMode) {
            brouterMissing = getBrouterIntent() == null;
            if (brouterMissing) {
                showBrouterInstallDialog(mapActivity);
                return;
            }
        }
        clearStats();
        // Before the new point is added, findNthActivePoint(1) is the current last user point;
        // only an exactly equal position counts as a duplicate.
        final RoutePoint previous = findNthActivePoint(1);
        if (previous != null && previous.marker.latitude == lat && previous.marker.longitude == lon) {
            // skip duplicates.
            return;
        }

        // we really need a waypoint and an item
        if (newPoint == null) {
            // Without an item, a new marker is made at the given screen position and coordinates,
            // with longitude passed before latitude.
            newPoint = new Waypoint(plannedRoute, screen[0], screen[1], lon, lat, alt, new Date(), 1, "", "");
            newPoint.verticalAnchor = 0.5F;
            newPoint.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
        }

        // The marker joins the plan, and a type-0 RoutePoint for it goes to the end of routePoints
        // before any leg is requested.
        plannedRoute.addMarker(newPoint, false, true);
        final RoutePoint rp = new RoutePoint(newPoint, 0);
        routePoints.add(rp);
        int count = countRoutePoints();
        // From one user point a circular trip can start; from two, setToolSelectable(false) locks
        // the tool spinner and enables the return button.
        circularButton.setEnabled(count >= 1);
        if (count > 1) setToolSelectable(false);
        if (selectMode) {
            // After the add, findNthActivePoint(2) is the previous point, e.g. with points A, B
            // and new C it returns B.
            final RoutePoint from = findNthActivePoint(2);
            if (from != null) {
                final GeoPoint m = from.marker;
                addSegmentFromRoute(rp, m.longitude, m.latitude, m.altitude, lon, lat, alt);
            } else refreshPlanner();
        } else if (count > 1) {
            final RoutePoint from = findNthActivePoint(2);
            // Alternatives are asked only for tool 0; other tools get a single answer with routeId
            // 0.
            if (from != null) calculateSegment(from.marker, rp, helperRoute.getMarkers(), profileIndex == 0 ? altIdSetting : 0, 0, -1.0, 0.0);
            else refreshPlanner();

        } else refreshPlanner();
    }

    /**
     * Creates the freehand leg once the finger is at least 5 m from where it went down, and
     * returns false with no change before that. The new segment starts at the previous user point
     * when there is one; otherwise a first marker and RoutePoint are made at the touch start. The
     * touch start becomes a vertex, an end marker is placed there for onGesture to move, and
     * dragging is cleared so later moves extend the leg.
     */
    public final boolean addPointFromTouch(double[] coords) {
        final int[] screen = host.projectPoints((int) touchPoint[0], (int) touchPoint[1], null);
        final double[] start = host.getMapOverlay().toLatLon(screen[0], screen[1], new double[2]);
        if (GeoUtils.distanceBetween(start[0], start[1], coords[0], coords[1]) < 5.0) {
            // check if < 5 meters
            return false;
        }
        float altitude = Geodesy.getInstance().altitudeAt(start[0], start[1]);
        if (!(altitude > -9999.0F)) altitude = 0.0F;
        MapOverlayItem marker;
        final PolylineShape segment = plannedRoute.addNewSegment();
        // check if there is some starting point
        final RoutePoint fp = findNthActivePoint(0);
        TrackPoint firstPoint;
        // With an earlier point the segment begins at its marker, so the drawn leg joins the plan;
        // firstPoint keeps that vertex.
        if (fp != null) {
            firstPoint = new TrackPoint(fp.marker.longitude, fp.marker.latitude, fp.marker.altitude, 0L);
            segment.addPoint(firstPoint, false);
        } else {
            // create everything
            marker = new Waypoint(plannedRoute, screen[0], screen[1], start[1], start[0], altitude, new Date(), 1, "", "");
            marker.verticalAnchor = 0.5F;
            marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
            plannedRoute.addMarker(marker, false, true);
            RoutePoint first = new RoutePoint(marker, 0);
            routePoints.add(first);
            firstPoint = null;
        }

        // add the second point
        segment.addPoint(new TrackPoint(start[1], start[0], altitude, 0L), false);
        if (firstPoint != null) segment.length += firstPoint.distance;

        marker = new Waypoint(plannedRoute, screen[0], screen[1], start[1], start[0], altitude, new Date(), 1, "", "");
        marker.verticalAnchor = 0.5F;
        marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
        plannedRoute.addMarker(marker, false, true);
        RoutePoint rp = new RoutePoint(marker, 0);

        // The end point owns the segment, so removeLastPoint takes the drawn leg away with it.
        rp.segmentPoints = List.of(segment);
        routePoints.add(rp);
        ((RouteOverlay) item).startPendingPath(screen[0], screen[1]);
        // Cleared here so onGesture stops calling this method and onGestureEnd knows a leg was
        // made.
        dragging = false;
        return true;
    }

    /**
     * Stores the tool and the current tool's vehicle and type selections under that tool's keys.
     * It must run before profileIndex changes, as selectTool does, or the selections land under
     * the new tool's keys.
     */
    public final void savePreferences() {
        SharedPreferences.Editor edit = PreferenceStore.getDefault().edit();
        edit.putInt("_sp3_val", mainSpinner.getSelection());
        edit.putInt(profiles[profileIndex].vehicleKey, vehicleSpinner.getSelection());
        final String typeKey = profiles[profileIndex].typeKey;
        // Tools without a type list have a null typeKey and store only the vehicle choice.
        if (typeKey != null) edit.putInt(typeKey, typeSpinner.getSelection());
        edit.apply();
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * The task is built on this planner and runs on the worker executor; cancelling the previous
     * one first keeps a single chart task in flight from here.
     */
    public final void startChartTask() {
        if (pendingTask != null) pendingTask.cancel();
        pendingTask = new RouteChartTask(this);
        Aplicacion.instance.getWorkerExecutor().execute(pendingTask);
    }

    /**
     * Adds a return leg from the last user point back to the plan's first point. The user markers
     * are taken in reverse order, and with allPoints false and more than two, only the two ends
     * remain, e.g. A, B, C, D becomes D, A. A closing marker and its RoutePoint are added before
     * the request.
     */
    public final void calculateReturnRoute(boolean allPoints, final int alternatives) {

        // store the return calls and reverse the vector of points
        ArrayList<MapOverlayItem> points = new ArrayList<>();
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            if (rp.type != 0) continue;
            points.add(rp.marker);
        }
        Collections.reverse(points);
        if (!allPoints && points.size() > 2) {
            final MapOverlayItem first = points.get(0);
            final MapOverlayItem last = points.get(points.size() - 1);
            points.clear();
            points.add(first);
            points.add(last);
        }
        // the last marker
        final GeoPoint start = plannedRoute.getFirstPoint();
        // The closing marker and its RoutePoint exist before the request, so the callback can tell
        // with isRoutePoint whether the user removed it meanwhile.
        final MapOverlayItem lastMarker = new Waypoint(plannedRoute, 0, 0, start.longitude, start.latitude, start.altitude, new Date(), 1, "", "");
        lastMarker.verticalAnchor = 0.5F;
        lastMarker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
        plannedRoute.addMarker(lastMarker, false, true);
        final RoutePoint last = new RoutePoint(lastMarker, 0);
        routePoints.add(last);

        clearStats();
        // now calc the return route
        final RouteProvider.RouteCallback cb = new RouteProvider.RouteCallback() {
            // calls counts answers: with 2 alternatives, answers 0, 1 and 2 arrive and the third,
            // seen with calls at 2, removes the callback. A destroyed planner or a removed closing
            // point also removes it at once.
            private int calls;

            @Override
            public void onResult(Track track, String err, int routeId) {
                if (calls == alternatives || destroyed || !isRoutePoint(last)) pendingCallbacks.remove(this);
                calls++;
                if (destroyed) return;
                if (!isRoutePoint(last)) return;
                // some error
                if (track == null) {
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_no_path, 0, 3);
                    if (err != null) Aplicacion.instance.showToastMessage(err, 0, 3);
                    List markers = plannedRoute.getMarkers();
                    markers.remove(last.marker);
                    plannedRoute.setMarkers(markers);
                    returnPending = false;
                    roundButton.setEnabled(true);
                    circularButton.setEnabled(true);
                    return;
                }
                // Router markers are drawn at icon size 30 while planning; buildFinalTrack sets
                // the copy's markers to 0.
                setPointSizes(track.getMarkers(), 30);

                // Answers with routeId 1, 2 or 3 go to the matching alternative overlay; other
                // positive ids only refresh the stats.
                if (routeId > 0) {
                    // skip an alternative equal to the current route (compare size and length only)
                    if (currentRoute != null && currentRoute.size() == track.size() && currentRoute.length == track.length) {
                        track = null;
                    }
                    if (routeId == 1) {
                        routeOverlay.setRoutes(track, null);
                        routeOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 2) {
                        walkOverlay.setRoutes(track, null);
                        walkOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 3) {
                        returnOverlay.setRoutes(track, null);
                        returnOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    updateRouteOverlays();
                    return;
                }

                // add the endpoint
                if (track.getLastPoint() != null) {
                    // The exact start point is appended to the router's last segment so the loop
                    // closes there, and the closing marker moves to it.
                    final GeoPoint routeStart = plannedRoute.getFirstPoint();
                    if (routeStart != null) {
                        PolylineShape lastSegment = track.getSegments().get(track.getSegments().size() - 1);
                        lastSegment.getPointList().add(new TrackPoint(routeStart.longitude, routeStart.latitude, routeStart.altitude, 0L));
                        lastMarker.latitude = routeStart.latitude;
                        lastMarker.longitude = routeStart.longitude;
                    }
                }
                // tint
                for (PolylineShape segment : track.getSegments()) segment.strokeColor = StringUtil.lighten(segment.strokeColor);
                // The closing point owns the return leg, which becomes currentRoute, the leg that
                // alternatives are compared and swapped against.
                attachTrackToPoint(last, track);
                currentRoute = track;
                // update stats
                updateRouteOverlays();
                Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.return_path_ok, 0, 1);

            }
        };

        // The request runs over the reversed user points, which end at the first point, with the
        // no-go markers as excluded; callers ask for alternatives only with tool 0.
        pendingCallbacks.add(cb);
        dispatchRouteRequest(points, helperRoute.getMarkers(), cb, alternatives, profileIndex, 0, -1.0, 0.0);
    }

    /**
     * Saves the spinner choices, clears the routes from the panel overlay, destroys the planner
     * and reports the panel closed with false; finishPlanner does the same with true after a
     * build, without saving.
     */
    public final void exitRoutePlanner(DialogInterface dialog, int which) {
        savePreferences();
        ((RouteOverlay) item).clearRoutes();
        destroy();
        mapActivity.refreshMapView();
        mapListener.onPanelToggled(this, false);
    }

    /**
     * Runs on a worker thread from updateTrackButton. The result is cached under the map's lock,
     * and the button update is posted to the main thread unless the planner was destroyed
     * meanwhile.
     */
    public final void checkProfileAvailability(final String fullPath, final String name) {
        final boolean available = BRouterClient.hasProfile(fullPath, name);
        synchronized (profileAvailability) {
            profileAvailability.put(name, available);
        }
        if (!destroyed) {
            Aplicacion.instance.runOnMainThread(() -> setTrackVisibility(available));
        }
    }

    /**
     * Distance is required and converted by dividing by distanceFactor, e.g. 10 with a factor of 2
     * gives 5; blank or unparsable input shows a message and nothing is added. A blank or
     * unparsable heading becomes -1.0, and any value outside 0 to 360, that -1.0 included, shows
     * the heading message and is sent as -1.0, the value other requests pass as ya.
     */
    public final void onCircularDialogOk(final View dialogView, final DialogInterface dialog, final int which) {
        // get the distance
        String st = ((EditText) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.et_dist)).getText().toString();
        if (st.isEmpty()) {
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_dist_trip, 0, 3);
            return;
        }

        double dist;
        try {
            dist = Double.parseDouble(st) / Aplicacion.instance.config.distanceFactor;
        } catch (NumberFormatException e) {
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_dist_trip, 0, 3);
            return;
        }

        // get the heading
        st = ((EditText) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.et_heading)).getText().toString();
        double heading;
        try {
            heading = st.isEmpty() ? -1.0 : Double.parseDouble(st);
        } catch (NumberFormatException e) {
            heading = -1.0;
        }
        if (heading < 0.0 || (heading > 360.0)) {
            heading = -1.0;
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_heading_trip, 0, 3);
        }
        addCircularRoute(heading, dist);
    }

    /**
     * The distance hint names the display distance unit, which matches the division by
     * distanceFactor in onCircularDialogOk.
     */
    public final void showCircularDialog() {
        View dialogView = View.inflate(mapActivity, com.obdera.oruxmapsbeta.R.layout.circular_dialog, null);
        TextInputLayout til = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.ti_dist);
        til.setHint(mapActivity.getString(com.obdera.oruxmapsbeta.R.string.trip_distance, Aplicacion.instance.config.distanceUnit));
        new CustomDialog.Builder(mapActivity)
                .setView(dialogView)
                .setTitle(com.obdera.oruxmapsbeta.R.string.circular_trip)
                .setPositiveButton(com.obdera.oruxmapsbeta.R.string.ok, (dialog, which) -> onCircularDialogOk(dialogView, dialog, which))
                .setNegativeButton(com.obdera.oruxmapsbeta.R.string.cancel, null)
                .create().show();
    }

    /**
     * Configures an alternative overlay, with the given color as its border color, and adds it to
     * the host so it draws from now on.
     */
    public final void setupOverlay(RouteOverlay overlay, int color) {
        overlay.setLowDetail(true);
        overlay.setBorderColor(color);
        overlay.setDrawing(true);
        overlay.setScratchVisible(false);
        overlay.setLabelsVisible(true);
        host.addItem(overlay);

    }


    /**
     * Puts the source track in front of the target: the source is removed from RouteTracker, its
     * markers are regrouped to the target and come first, its segments come first, and its
     * positive duration is added. The source's last marker is dropped when its zoomLevel field is
     * 15.
     */
    public final void appendInitialRoute(Track source, Track target) {
        RouteTracker.getInstance().removeRoute(source);

        for (MapOverlayItem marker : source.getMarkers()) marker.group = target;
        ArrayList markers = new ArrayList(source.getMarkers());
        int size = markers.size();
        if (size > 0) {
            size--;
            if (((MapOverlayItem) markers.get(size)).zoomLevel == 15) markers.remove(size);
        }

        markers.addAll(target.getMarkers());
        ArrayList segments = new ArrayList(source.getSegments());
        segments.addAll(target.getSegments());
        target.setSegments(segments);
        target.setMarkers(markers);
        target.setSimplifiedPoints(null);
        long time = source.duration;
        if (time > 0L) {
            target.duration += time;
        }

    }


    /**
     * Runs on every vehicle or type change. The recalculation dialog appears only with two or more
     * user points, while the track button is updated in every case because the selected profile
     * may have changed.
     */
    public final void onRecalcAllRequest(final ActivityMap2 map, int which) {
        if (countRoutePoints() > 1) {
            new AlertDialogBuilder.Builder(map)
                    .setTitle(com.obdera.oruxmapsbeta.R.string.options)
                    .setMessage(com.obdera.oruxmapsbeta.R.string.recalc_all)
                    .setPositiveButton(com.obdera.oruxmapsbeta.R.string.recal, (dialog2, i) -> onRecalcAll(dialog2, i))
                    .setNegativeButton(com.obdera.oruxmapsbeta.R.string.conti, null)
                    .create().show();
        }
        updateTrackButton();
    }

    public final void onRecalcAll(DialogInterface dialog, int which) {
        this.recalcRoutes(this.profileIndex == 0 ? this.altIdSetting : 0);
    }

    /**
     * Routes all user points in one request and replaces the plan with the answer. Afterwards
     * routePoints holds the first user point at the front, the no-go points, and the last user
     * point, which owns the whole route; other user points and midpoints are dropped. A failed
     * main answer becomes a straight polyline through the user points with an error message.
     */
    public final void recalcRoutes(final int alternatives) {
        final RouteProvider.RouteCallback cb = new RouteProvider.RouteCallback() {
            private int calls;

            @Override
            public void onResult(Track track, String err, int routeId) {
                // No RoutePoint is checked here, since the answer replaces the whole plan.
                if (calls == alternatives || destroyed) pendingCallbacks.remove(this);
                calls++;
                if (destroyed) return;
                Track result;
                if (track == null) {
                    // A failed alternative is ignored; only a failed main answer falls back to
                    // straight lines.
                    if (routeId > 0) return;
                    // no path: join the points with straight lines
                    result = new Track();
                    PolylineShape segment = result.addNewSegment();
                    for (RoutePoint rp : (List<RoutePoint>) routePoints) {
                        if (rp.type == 0) {
                            segment.addPoint(new TrackPoint(rp.marker.longitude, rp.marker.latitude, rp.marker.altitude, 0L), false);
                        }
                    }
                    segment.computeStats(true);
                    result.recalculate();
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_no_path, 0, 3);
                    if (err != null) Aplicacion.instance.showToastMessage(err, 0, 3);
                } else {
                    setPointSizes(track.getMarkers(), 30);
                    result = track;
                }
                RoutePoint first = null;
                if (routeId > 0) {
                    if (routeId == 1) {
                        routeOverlay.setRoutes(result, null);
                        routeOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 2) {
                        walkOverlay.setRoutes(result, null);
                        walkOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 3) {
                        returnOverlay.setRoutes(result, null);
                        returnOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    updateRouteOverlays();
                    return;
                }
                // All old segments are dropped before attachTrackToPoint adds the new route, which
                // may again be split by a midpoint.
                plannedRoute.setSegments(new ArrayList<>());
                List markers = new ArrayList<>();
                List points = new ArrayList<>();
                boolean found = false;
                for (RoutePoint rp : (List<RoutePoint>) routePoints) {
                    if (rp.type == 1) {
                        points.add(rp);
                        continue;
                    }
                    if (!found) {
                        points.add(0, rp);
                        found = true;
                        first = rp;
                    }
                }
                // The first point snaps to the route's start and the last to its end, and only
                // their two markers stay in the plan.
                if (first != null) {
                    GeoPoint start = result.getFirstPoint();
                    if (start != null) {
                        first.marker.latitude = start.latitude;
                        first.marker.longitude = start.longitude;
                    }
                    markers.add(first.marker);
                }
                // findNthActivePoint(0) reads the old list, which still holds every point, and
                // returns the last user point; it then ends the rebuilt list.
                RoutePoint last = findNthActivePoint(0);
                if (last != null) {
                    points.add(last);
                    markers.add(last.marker);
                    GeoPoint end = result.getLastPoint();
                    if (end != null) {
                        last.marker.latitude = end.latitude;
                        last.marker.longitude = end.longitude;
                    }
                }
                plannedRoute.setMarkers(markers);
                routePoints.clear();
                routePoints.addAll(points);
                currentRoute = result;
                updateRouteOverlays();
                attachTrackToPoint(last, result);
            }
        };
        pendingCallbacks.add(cb);
        List points = new ArrayList<>();
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            if (rp.type == 0) {
                points.add(rp.marker);
            }
        }
        dispatchRouteRequest(points, helperRoute.getMarkers(), cb, alternatives, profileIndex, 0, -1.0, 0.0);
    }

    /**
     * Returns true when any of the overlay's items lies in the touch area, and then selects that
     * overlay's alternative through onRouteOverlayHit.
     */
    public final boolean dispatchHit(RouteOverlay overlay, MapContext.TouchArea area, List list) {
        list.clear();
        overlay.collectItems(list, area);
        if (!list.isEmpty()) {
            this.onRouteOverlayHit(overlay);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Opens a street-view intent for the last location, restricted to the maps app package named
     * here; if no activity handles it, an error toast is shown.
     */
    public final void openStreetView() {
        final Location lastLocation = host.getLastLocation();
        final Uri uri = Uri.parse("google.streetview:cbll=" + lastLocation.getLatitude() + "," + lastLocation.getLongitude());
        final Intent intent = new Intent("android.intent.action.VIEW", uri);
        intent.setPackage("com.google.android.apps.maps");

        try {
            mapActivity.startActivity(intent);
        } catch (Exception e) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.error, 3);
        }
    }

// various dialog methods

    public final void addNogoPoint() {
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }

        final Location lastLocation = host.getLastLocation();
        final int[] screen = host.convertPoints(null);
        final Waypoint mo = new Waypoint(plannedRoute, screen[0], screen[1], lastLocation.getLongitude(), lastLocation.getLatitude(), 0.0F, new Date(), 78, "", "");

        // adjust the search bounds
        double[] punto = GeoUtils.destinationPoint(mo.latitude, mo.longitude, 90.0, searchRadius);
        // mo.x is the centre's screen x, so the x difference to the projected point is the radius
        // in pixels.
        host.getMapOverlay().toPixel(punto[0], punto[1], screen);
        // mo.x holds the centre's screen x.
        mo.setBounds(searchRadius, Math.abs(mo.x - screen[0]), punto[0], punto[1]);

        helperRoute.addMarker(mo, false, true);
        RoutePoint rp = new RoutePoint(mo, 1);
        routePoints.add(rp);

        clearStats();
        refreshRouteOverlays();

        // Only a plan that comes within searchRadius of the new point asks; otherwise the no-go
        // point only affects later requests.
        if (plannedRoute.hasPointNear(mo.latitude, mo.longitude, searchRadius) && countRoutePoints() > 1) {
            // ask for recalc all
            new AlertDialogBuilder.Builder(mapActivity)
                    .setTitle(com.obdera.oruxmapsbeta.R.string.options)
                    .setMessage(com.obdera.oruxmapsbeta.R.string.recalc_all_nogo)
                    .setPositiveButton(com.obdera.oruxmapsbeta.R.string.yes, (dialog2, i) -> onRecalcNogo(dialog2, i))
                    .setNegativeButton(com.obdera.oruxmapsbeta.R.string.no, null)
                    .create().show();
        }
    }

    public final void onRecalcNogo(DialogInterface dialog, int which) {
        recalcRoutes(profileIndex == 0 ? altIdSetting : 0);
    }

    /**
     * Uses the last GPS fix when one exists; otherwise waitForGpsFix shows a wait dialog and adds
     * the point when a fix arrives.
     */
    public final void addCurrentPosition() {
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }
        Location l;
        l = LocationService.getInstance().getLocation(false);
        if (l == null) {
            waitForGpsFix();
        } else
            onPositionSet(null, l.getLatitude(), l.getLongitude(), (float) l.getAltitude(), host.convertPoints(null), false);
    }

    /**
     * Opens the login screen from the dialog shown when tool 1 is picked without an account.
     */
    public final void onLoginClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent(mapActivity, ActivityLogin.class);
        this.mapActivity.startActivity(intent);
    }

    /**
     * Opens the tool 1 service's page in a browser; if no activity can open it, nothing happens.
     */
    public final void onSicamiClicked(DialogInterface dialog, int which) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://sicami.com"));

        try {
            this.mapActivity.startActivity(intent);
        } catch (Exception e) {
        }

    }

    /**
     * Adds a second marker on top of the last user point and requests a leg between them with
     * setType 4, which makes calculateSegment use tool 0; the heading goes as ya and the distance
     * as xa. The tool is locked and the circular button disabled while the request runs.
     */
    public final void addCircularRoute(double heading, double dist) {
        clearStats();
        final RoutePoint previous = findNthActivePoint(1);
        if (previous == null) {
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_no_startpoint, 0, 3);
            return;
        }
        // The new marker copies the last point's screen position and coordinates, so the leg
        // starts and ends at one place.
        MapOverlayItem newPoint = new Waypoint(plannedRoute, previous.marker.x, previous.marker.y, previous.marker.longitude, previous.marker.latitude, previous.marker.altitude, new Date(), 1, "", "");
        newPoint.verticalAnchor = 0.5F;
        newPoint.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
        plannedRoute.addMarker(newPoint, false, true);
        RoutePoint rp = new RoutePoint(newPoint, 0);
        routePoints.add(rp);

        setToolSelectable(false);
        circularButton.setEnabled(false);

        // After the add, findNthActivePoint(2) is the original last point at that same place.
        final RoutePoint from = findNthActivePoint(2);
        if (from != null) {
            calculateSegment(from.marker, rp, helperRoute.getMarkers(), altIdSetting, 4, heading, dist);
        } else {
            refreshPlanner();
        }
    }

    /**
     * Undoes the newest entry of routePoints. A no-go point only leaves helperRoute. A user point
     * takes its marker, router markers and segments with it, lifts the return lock and updates the
     * tool lock and circular button; if a midpoint now ends the list it is removed in turn, as it
     * held the first half of the removed leg, and refreshPlanner runs once at the end of that
     * chain.
     */
    public final void removeLastPoint() {
        final int n = routePoints.size();
        if (n == 0) return;
        RoutePoint rp = (RoutePoint) routePoints.remove(n - 1);
        if (rp.type == 1) {
            ArrayList markers = new ArrayList(helperRoute.getMarkers());
            markers.remove(rp.marker);
            helperRoute.setMarkers(markers);
            refreshRouteOverlays();
        } else {
            returnPending = false;
            ArrayList markers = new ArrayList(plannedRoute.getMarkers());
            markers.remove(rp.marker);
            if (rp.segmentTracks != null) markers.removeAll(rp.segmentTracks);
            plannedRoute.setMarkers(markers);

            if (rp.segmentPoints != null) {
                ArrayList segments = new ArrayList(plannedRoute.getSegments());
                segments.removeAll(rp.segmentPoints);
                setWaypoints(segments);
            }
            final int count = countRoutePoints();
            if (count < 2) setToolSelectable(true);
            circularButton.setEnabled(count >= 2);
            // A type-2 entry at the end means the removed leg had been split, so the recursion
            // removes its first half too.
            if (!routePoints.isEmpty() && ((RoutePoint) routePoints.get(routePoints.size() - 1)).type == 2)
                removeLastPoint();
            else
                refreshPlanner();
            clearStats();
        }
    }

    /**
     * Rebuilds the panel overlay's path, redraws the distance line from the last user point while
     * showDistance is on, and invalidates the map.
     */
    public final void refreshRouteOverlays() {
        item.rebuildPathAsync(host.getRecorder(), host.getMapMode());
        RoutePoint routePoint = this.findNthActivePoint(0);
        if (routePoint != null && showDistance) {
            Location location = new Location("");
            location.setLatitude(routePoint.marker.latitude);
            location.setLongitude(routePoint.marker.longitude);
            locationOverlay.setDrawing(true);
            locationOverlay.setCursorPoint(0, 0, location);
            locationOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
        } else locationOverlay.setDrawing(false);
        host.invalidateMap();
    }

    /**
     * Adds one calculated segment.
     */
    public final void calculateSegment(final MapOverlayItem from, final RoutePoint to, final List excluded, final int alternatives, final int setType, final double ya, final double xa) {
        // Requests the leg from from to to; ya and xa are passed through unchanged, and setType
        // other than 0 forces tool 0 in dispatchRouteRequest's call.
        final RouteProvider.RouteCallback cb = new RouteProvider.RouteCallback() {

            private int calls;

            @Override
            public void onResult(Track track, String err, int routeId) {

                // The callback removes itself after answer number alternatives + 1, when the
                // planner is destroyed, or when to has left the plan; answers for a removed point
                // are ignored.
                if (calls == alternatives || destroyed || !isRoutePoint(to)) pendingCallbacks.remove(this);
                calls++;
                if (destroyed) return;
                if (!isRoutePoint(to)) return;
                if (track != null) setPointSizes(track.getMarkers(), 30);

                // Positive routeIds are alternatives and go to their overlay; a failed alternative
                // is ignored.
                if (routeId > 0) {
                    if (track == null) return;
                    // alternative routes
                    if (routeId == 1) {
                        routeOverlay.setRoutes(track, null);
                        routeOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 2) {
                        walkOverlay.setRoutes(track, null);
                        walkOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    if (routeId == 3) {
                        returnOverlay.setRoutes(track, null);
                        returnOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
                    }
                    updateRouteOverlays();
                    return;
                }

                // A failed main answer still gives the point a leg: a straight line from from,
                // plus error messages.
                if (track == null) {
                    // add a straight line
                    addSegmentFromRoute(to, from.longitude, from.latitude, from.altitude, to.marker.longitude, to.marker.latitude, to.marker.altitude);
                    Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_no_path, 0, 3);
                    if (err != null) {
                        Aplicacion.instance.showToastMessage(err, 0, 3);
                        // For a missing .rd5 file the segments folder next to the profile folder
                        // is checked; an unreachable folder shows the access warning, a reachable
                        // one the segment-not-found notice for from.
                        if (err.contains(".rd5") && err.contains("not found")) {
                            // segments folder is next to the profiles folder
                            if (SafFileUtils.findDocumentFile(Aplicacion.instance, new File(new File(BrouterSegments.getProfileDir()).getParentFile(), "segments4/"), true, false, false) == null)
                                BrouterSegments.showBrouterAccessWarning(mapActivity);
                            else
                                BrouterSegments.showSegmentNotFound(mapActivity, from.latitude, from.longitude);
                        }
                    }
                } else {
                    // For the first leg the start marker snaps to the route's start; later legs
                    // get the plan's current last point as their first vertex so the line stays
                    // joined.
                    GeoPoint first = track.getFirstPoint();
                    if (first != null) {
                        GeoPoint plannedEnd = plannedRoute.getLastPoint();
                        if (plannedEnd == null) {
                            from.latitude = first.latitude;
                            from.longitude = first.longitude;
                        } else {
                            track.getSegments().get(0).insertPoint(new TrackPoint(plannedEnd.longitude, plannedEnd.latitude, plannedEnd.altitude, 0L), 0);
                        }
                    }

                    GeoPoint last = track.getLastPoint();
                    if (last != null) {
                        to.marker.latitude = last.latitude;
                        to.marker.longitude = last.longitude;
                    }

                    attachTrackToPoint(to, track);
                    currentRoute = track;
                    updateRouteOverlays();
                }
            }
        };

        pendingCallbacks.add(cb);
        final ArrayList points = new ArrayList();
        points.add(from);
        points.add(to.marker);
        // The request carries just the two markers, with the excluded markers added by
        // dispatchRouteRequest for tools 0 and 1.
        dispatchRouteRequest(points, excluded, cb, alternatives, setType == 0 ? profileIndex : 0, setType, ya, xa);
    }

    /**
     * Fills profiles by tool index: 0 for the local router, 1 and 2 for the online tools. Each
     * gets its vehicle list and the preference key of its vehicle selection; only tool 0 in the
     * fallback case, where routeSubProfiles exists, also gets a type list and key.
     */
    public final void setupProfiles() {
        // brouter offline
        profiles = new BrouterProfile[3];
        profiles[0] = new BrouterProfile();
        // The fallback case is the only one with a type list, and its keys match the _sp11_val and
        // _sp22_val read in show2.
        if (routeSubProfiles != null) {
            profiles[0].typeKey = "_sp22_val";
            profiles[0].vehicleEntries = mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mq5);
            profiles[0].typeEntries = mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mod2);
        } else {
            if (customBrouterPresent) {
                // custom brouter profiles. Use the routeProfiles vector
                profiles[0].vehicleEntries = routeProfiles;
            } else {
                // default brouter profiles
                profiles[0].vehicleEntries = mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mq7);
            }
        }
        profiles[0].vehicleKey = "_sp11_val";

        // sicami
        profiles[1] = new BrouterProfile();
        profiles[1].vehicleEntries = mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mq7);
        profiles[1].vehicleKey = "_sp4_val";

        // graphhopper
        profiles[2] = new BrouterProfile();
        profiles[2].vehicleEntries = mapActivity.getResources().getStringArray(com.obdera.oruxmapsbeta.R.array.entries_route_mq5);
        profiles[2].vehicleKey = "_sp1_val";


    }

    /**
     * Switches the routing tool. With set true the old tool's choices are saved first under its
     * keys. Tool 2 needs an unlock or purchase and tool 1 an account; when that is missing the
     * tool falls back to 0 with an explanation. The vehicle spinner, and the type spinner when the
     * tool has a type list, are then rebuilt from the tool's lists and saved selections.
     */
    public final void selectTool(int mode, boolean set) {
        if (set) savePreferences();
        boolean noBrouter = true;
        if (mode == 2) {
            // graphhopper
            if (!BuildFlags.graphhopperUnlocked && !PurchaseUtils.hasGoldPurchase()) {
                if (!BuildFlags.purchasesUnavailable) {
                    InfoDialogs.show(mapActivity, mapActivity.getString(com.obdera.oruxmapsbeta.R.string.graphhopper_on), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.subs_sum, mapActivity.getString(com.obdera.oruxmapsbeta.R.string.graphhopper_on)));
                } else {
                    mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.no_activity, 3);
                }
                mainSpinner.setSelection(0);
                profileIndex = 0;
            } else {
                profileIndex = 2;
            }
        } else if (mode == 0) {
            profileIndex = 0;
        } else if (mode == 1) {
            // Tool 1 needs an account; without one the tool falls back to 0 and a dialog offers to
            // log in or open the service's page.
            if (Aplicacion.instance.hasAccount()) {
                profileIndex = 1;
            } else {
                // sicami needs a login
                mainSpinner.setSelection(0);
                profileIndex = 0;
                AlertDialogBuilder dialog = new AlertDialogBuilder.Builder(mapActivity)
                        .setType(1)
                        .setMessage(com.obdera.oruxmapsbeta.R.string.only_sicami)
                        .setPositiveButton(com.obdera.oruxmapsbeta.R.string.login, this::onLoginClicked)
                        .setNegativeButton(com.obdera.oruxmapsbeta.R.string.go_sicami, this::onSicamiClicked)
                        .setAutoDismiss(true)
                        .create();
                dialog.setCancelable(true);
                dialog.show();
            }
        }
        boolean useReducedIcons;
        // Icons: tool 2 and the fallback type list get reducedIcons, custom profiles on tools 0
        // and 1 get none, and the rest, tool 0 with the offline list and tool 1 without custom
        // profiles, get carIcons.
        if (profileIndex > 1) {
            stats2Switch.setChecked(false);
            stats2Switch.setEnabled(false);
            if (profileIndex == 2) {
                useReducedIcons = true;
                noBrouter = false;
            } else {
                useReducedIcons = false;
                noBrouter = false;
            }
        } else {
            stats2Switch.setEnabled(true);
            if (profiles[profileIndex].typeEntries != null) {
                useReducedIcons = true;
                noBrouter = false;
            } else if (!customBrouterPresent) {
                useReducedIcons = false;
            } else {
                useReducedIcons = false;
                noBrouter = false;
            }
        }

        mainSpinner.setSelection(profileIndex);

        SharedPreferences defaultPrefs = PreferenceStore.getDefault();
        int[] icons = noBrouter ? carIcons : useReducedIcons ? reducedIcons : null;
        // A new adapter replaces the old one on the same view; its selection is read from the
        // tool's own vehicle key, so each tool keeps its last vehicle.
        vehicleSpinner = new FormatSpinnerAdapter((AmazingSpinner) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_veh_brouter), (TextInputLayout) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_veh_brouter_t), profiles[profileIndex].vehicleEntries, icons, defaultPrefs.getInt(profiles[profileIndex].vehicleKey, 0));
        if (profiles[profileIndex].typeEntries != null) {
            brouterTypeLayout.setVisibility(View.VISIBLE);
            typeSpinner = new FormatSpinnerAdapter((AmazingSpinner) sheetView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_tipo_brouter), profiles[profileIndex].typeEntries, defaultPrefs.getInt(profiles[profileIndex].typeKey, 0));
        } else {
            brouterTypeLayout.setVisibility(View.GONE);
        }
        vehicleSpinner.setListener(spinnerListener);
        typeSpinner.setListener(spinnerListener);

        // update the track button
        updateTrackButton();
    }

    /**
     * The track button shows only for tool 0 when custom or offline profiles are in use, and only
     * when the selected profile's file exists. An unknown profile is checked on a worker thread,
     * and checkProfileAvailability updates the button later.
     */
    public final void updateTrackButton() {
        if (profileIndex != 0 || (!customBrouterPresent && !Aplicacion.instance.config.brouterOffline)) {
            trackButton.setVisibility(View.GONE);
        } else {
            final String profile = routeProfiles[vehicleSpinner.getSelection()];
            Boolean available;
            synchronized (profileAvailability) {
                available = (Boolean) profileAvailability.get(profile);
            }
            // Cache miss: the folder is the custom profile folder or the app's own profile folder,
            // and the check runs on the worker executor.
            if (available == null) {
                String folder;
                if (customBrouterPresent)
                    folder = BrouterSegments.getProfileDir();
                else
                    folder = new File(Aplicacion.instance.getAppDirectory(), "oruxmaps/brouter/").getAbsolutePath();
                final String fp = folder;
                Aplicacion.instance.getWorkerExecutor().execute(() -> {
                    checkProfileAvailability(fp, profile);
                });
            } else {
                trackButton.setVisibility(available ? View.VISIBLE : View.GONE);
            }
        }

    }

    /**
     * profileIndex is checked again because the tool may have changed while the availability check
     * ran.
     */
    public final void setTrackVisibility(boolean b) {
        trackButton.setVisibility(b && profileIndex == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the launch intent of the routing app's package, or null when it is missing or the
     * lookup throws.
     */
    public static Intent getBrouterIntent() {

        Intent intent;
        try {
            intent = Aplicacion.instance.getPackageManager().getLaunchIntentForPackage("btools.routingapp");
        } catch (Exception ex) {
            intent = null;
        }
        return intent;
    }

    public final void openBrouterProfile(String folder, String vehicle) {
        BRouterClient.showProfileParameters(mapActivity, folder, vehicle);
    }

// UI methods

    public final void openProfileTracks() {
        // Opens the parameter screen of the selected profile from a worker thread, using the same
        // folder choice as updateTrackButton.
        String profile = routeProfiles[vehicleSpinner.getSelection()];
        String folder;
        if (customBrouterPresent)
            folder = BrouterSegments.getProfileDir();
        else
            folder = new File(Aplicacion.instance.getAppDirectory(), "oruxmaps/brouter/").getAbsolutePath();

        final String fp = folder;
        Aplicacion.instance.getWorkerExecutor().submit(() -> {
            openBrouterProfile(fp, profile);
        });
    }

    /**
     * Shows the tweaks dialog. The positive button is not auto-dismissed, so applyTweaks closes
     * the dialog only after the radius parses. sd keeps the old showDistance so applyTweaks
     * redraws only when it changed.
     */
    public final void showPlannerTweaks() {
        final boolean sd = showDistance;
        View dialogView = View.inflate(mapActivity, com.obdera.oruxmapsbeta.R.layout.planner_tweaks, null);
        EditText radiusText = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.et_rad);
        ((TextInputLayout) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.et_rad_hint)).setHint(this.mapActivity.getString(com.obdera.oruxmapsbeta.R.string.radius3, Aplicacion.instance.config.distanceUnit));
        final CheckBox cb_wpts = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_wpts);
        final CheckBox cb_calc_wpts = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_calc_wpts);
        final CheckBox cb_keep_next = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_keep_next);
        CheckBox cb_research = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_research);
        CheckBox cb_matchbr = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_matchbr);
        CheckBox cb_show_dist = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.cb_show_dist);
        cb_show_dist.setChecked(showDistance);
        cb_research.setChecked(Aplicacion.instance.config.showRouteTrack);
        cb_research.setOnCheckedChangeListener((button, checked) -> onResearchToggled(button, checked));
        cb_keep_next.setChecked(this.rememberSettings);
        // cb_wpts edits includeDirections and cb_calc_wpts edits includeWaypoints; applyTweaks
        // reads them back in that same pairing.
        cb_wpts.setChecked(this.includeDirections);
        cb_calc_wpts.setChecked(this.includeWaypoints);
        radiusText.setText(String.valueOf(this.searchRadius * Aplicacion.instance.config.distanceFactor));
        cb_matchbr.setChecked(matchBrouter);
        cb_show_dist.setChecked(showDistance);

        final boolean noBrouter;
        if (this.profiles[0].typeEntries == null) {
            noBrouter = true;
        } else {
            noBrouter = false;
        }
        View typeLayout = dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_tipo_brouter_t);
        final SharedPreferences prefs = PreferenceStore.getNamed(Aplicacion.instance.config.prefsName);
        int[] icons = customBrouterPresent ? null : noBrouter ? carIcons : reducedIcons;
        final FormatSpinnerAdapter typeAdapter;
        if (noBrouter) {
            typeAdapter = null;
        } else {
            // Default vehicle and type keys get the suffix 3 for custom profiles, 2 for the
            // offline list and 1 otherwise, so each profile source keeps its own defaults.
            typeAdapter = new FormatSpinnerAdapter((AmazingSpinner) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_tipo_brouter), this.profiles[0].typeEntries, prefs.getInt("br_2_typ_df" + (customBrouterPresent ? "3" : Aplicacion.instance.config.brouterOffline ? "2" : "1"), 0));
        }
        final FormatSpinnerAdapter vehicleAdapter = new FormatSpinnerAdapter((AmazingSpinner) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_veh_brouter), (TextInputLayout) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_veh_brouter_t), this.profiles[0].vehicleEntries, icons, prefs.getInt("br_2_veh_df" + (customBrouterPresent ? "3" : Aplicacion.instance.config.brouterOffline ? "2" : "1"), 0));
        typeLayout.setVisibility(noBrouter ? View.GONE : View.VISIBLE);
        final FormatSpinnerAdapter altIds = new FormatSpinnerAdapter((AmazingSpinner) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_altids), (TextInputLayout) dialogView.findViewById(com.obdera.oruxmapsbeta.R.id.sp_altids_t),
                new String[]{"0", "1", "2", "3"}, null, altIdSetting);
        new CustomDialog.Builder(mapActivity)
                .setView(dialogView)
                .setTitle(com.obdera.oruxmapsbeta.R.string.tweaks)
                .setPositiveButton(com.obdera.oruxmapsbeta.R.string.ok, null)
                .setNoAutoDismiss(true)
                .setOnPositiveClick(dialog -> applyTweaks(cb_wpts, cb_calc_wpts, radiusText, cb_keep_next, cb_matchbr, cb_show_dist, altIds, prefs, vehicleAdapter, noBrouter, typeAdapter, sd, dialog))
                .create().show();
    }

    public final void onHelpClicked() {
        startShowcase();
    }

    /**
     * Runs the help tour over the bottom sheet, its buttons and then the top-sheet panels. The
     * button row is first scrolled to its start, which is the right end in right-to-left layouts,
     * and the sheets and switches are restored when the tour ends.
     */
    public final void showShowcase(boolean stats2Checked, boolean statsChecked, int topState, int bottomState) {
        boolean rtl = android.text.TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == 1;
        // Layout direction 1 is right-to-left, where the row's start is on the right.
        scrollView.fullScroll(rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT);

        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence sequence = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(mapActivity);
        sequence.setConfig(ShowcaseText.defaultStyle(mapActivity));
        final String exit = mapActivity.getString(com.obdera.oruxmapsbeta.R.string.exit2);
        final String next = mapActivity.getString(com.obdera.oruxmapsbeta.R.string.next);
        // bottom
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, sheetView, mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_bs)));
        //top
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, topSheetView, mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_ts)));

        //control buttons
        sequence.b(mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_cancel), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_cancel), next, exit);
        sequence.b(mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_ok), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_ok), next, exit);
        sequence.b(mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_add), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_add), next, exit);
        // wpt and add gps
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_wpt), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_wpt_db)));

        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_map), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_wpt_map)));

        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_search_on), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_wpt_on)));
        // add gps info
        MaterialShowcaseView gpsShowcase = ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_gos), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_add_gps));
        sequence.addSequenceItem(gpsShowcase);
        sequence.addSequenceItem(ShowcaseText.createRounded(mapActivity, sheetView, mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_mv)));
        // nogo
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_nogo), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_add_nogo)));
        // round trip
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_round), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_round)));
        // brouter options

        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.rg_opts), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rg_opts)));
        // tweaks
        sequence.addSequenceItem(ShowcaseText.create(mapActivity, mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.bt_tweaks), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_tweaks)));


        sequence.b(mapActivity.findViewById(com.obdera.oruxmapsbeta.R.id.Bt_del), mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_delete), next, exit);
        final MaterialShowcaseView lastBottom = sequence.e();
        // top sheet
        sequence.addSequenceItem(ShowcaseText.create(this.mapActivity, this.topSheetView.findViewById(com.obdera.oruxmapsbeta.R.id.ns_stats), this.mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_ts_graph)));
        sequence.addSequenceItem(ShowcaseText.create(this.mapActivity, this.statsPanel2, this.mapActivity.getString(com.obdera.oruxmapsbeta.R.string.h_rp_ts_surface)));
        sequence.h(() -> restoreSheetState(topState, bottomState, statsChecked, stats2Checked, rtl));

        // The listener moves the row and the sheets while the tour runs, so the items it points at
        // are on screen.
        sequence.setOnItemShownListener((shown, position) -> onShowcaseItemShown(gpsShowcase, rtl, lastBottom, shown, position));
        sequence.start();
    }

    public final void runShowcase(boolean stats2Checked, boolean statsChecked, int topState, int bottomState) {
        showShowcase(stats2Checked, statsChecked, topState, bottomState);
    }

    /**
     * Restores the sheet states and switches saved by startShowcase and scrolls the button row
     * back to its start.
     */
    public final void restoreSheetState(int topState, int bottomState, boolean statsChecked, boolean stats2Checked, boolean rtl) {
        this.topSheet.setState(topState);
        this.behavior.setState(bottomState);
        this.statsSwitch.setChecked(statsChecked);
        this.stats2Switch.setChecked(stats2Checked);
        this.scrollView.fullScroll(rtl ? View.FOCUS_RIGHT : View.FOCUS_LEFT);
    }

    /**
     * At the GPS button the row scrolls to its far end; at the lastBottom item the top sheet goes
     * to state 3, the bottom sheet to state 4 and both stats panels are switched on for the
     * top-sheet items that follow.
     */
    public final void onShowcaseItemShown(final MaterialShowcaseView gpsShowcase, boolean rtl, final MaterialShowcaseView lastBottom, final MaterialShowcaseView shown, int position) {
        if (shown == gpsShowcase) {
            scrollView.fullScroll(rtl ? View.FOCUS_LEFT : View.FOCUS_RIGHT);
        } else if (shown == lastBottom) {
            this.topSheet.setState(3);
            this.behavior.setState(4);
            //stats on scroll 2
            this.statsSwitch.setChecked(true);
            this.stats2Switch.setChecked(true);

        }
    }

    /**
     * Scans segments from the last one backwards and returns the last point of the first one that
     * has a point, or null when every segment is empty.
     */
    public final TrackPoint findLastTrackPoint(List segments) {
        for (int i = segments.size() - 1; i >= 0; --i) {
            TrackPoint point = ((PolylineShape) segments.get(i)).lastPoint();
            if (point != null) return point;
        }
        return null;
    }

    /**
     * Merges a routed leg into the plan as the leg ending at rp. With track.size() above 10 the
     * track is split in half: a green type-2 midpoint at the end of the first half owns it, rp
     * owns the second half, and every segment takes the current segment's color. Segments go after
     * the plan's existing ones, router markers join the plan as rp.segmentTracks, and rp gets the
     * leg's seconds and meters, e.g. 1800000 ms becomes 1800 s.
     */
    public final void attachTrackToPoint(RoutePoint rp, Track track) {
        // duration holds the leg's time here; it is read first and written back at the end.
        long duration = track.duration;
        int color = track.getCurrentSegment().strokeColor;
        List aux = new ArrayList<>(this.plannedRoute.getSegments());
        List[] halfTracks = null;
        // splitInHalf can return null, and a first half with no point gives no midpoint; in both
        // cases rp owns the whole track.
        if (track.size() > 10) halfTracks = track.splitInHalf();
        if (halfTracks != null) {
            List firstHalf = halfTracks[0];
            List secondHalf = halfTracks[1];
            GeoPoint p = this.findLastTrackPoint(firstHalf);

            for (PolylineShape segment : track.getSegments()) segment.strokeColor = color;

            if (p != null) {
                MapOverlayItem marker = new Waypoint(this.plannedRoute, 0, 0, p.longitude, p.latitude, p.altitude, new Date(), 1, "", "%key_no_add%");
                marker.verticalAnchor = 0.5F;
                marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.green_34), false);
                this.plannedRoute.addMarker(marker, false, true);
                RoutePoint middle = new RoutePoint(marker, 2);
                middle.segmentPoints = firstHalf;
                rp.segmentPoints = secondHalf;
                // The midpoint goes just before the last entry of routePoints. Its description key
                // tells buildFinalTrack not to re-add it as a user marker.
                this.routePoints.add(this.routePoints.size() - 1, middle);
                aux.addAll(firstHalf);
                aux.addAll(secondHalf);
            } else {
                rp.segmentPoints = track.getSegments();
                aux.addAll(track.getSegments());
            }
        } else {
            rp.segmentPoints = track.getSegments();
            aux.addAll(track.getSegments());
        }

        // setWaypoints drops segments of one point or less before they reach the plan.
        setWaypoints(aux);
        List aux2 = new ArrayList<>(this.plannedRoute.getMarkers());
        aux2.addAll(track.getMarkers());
        plannedRoute.setMarkers(aux2);
        // Kept so removal methods can take these router markers out of the plan with the leg.
        rp.segmentTracks = track.getMarkers();
        rp.timeSeconds = duration / 1000;
        rp.distanceMeters = track.length;
        track.duration = duration;
        refreshPlanner();
    }

    /**
     * Replaces the plan's segments with the given list, then clears the simplified points so the
     * plan does not keep ones computed from the old segments.
     */
    public final void setWaypoints(List aux) {
        // keep only segments with more than one point
        List retaux = (List) aux.stream().filter(segment -> isMultiPointSegment((PolylineShape) segment)).collect(Collectors.toList());
        plannedRoute.setSegments(retaux);
        plannedRoute.setSimplifiedPoints(null);

    }

    public static boolean isMultiPointSegment(PolylineShape segment) {
        return segment.size() > 1;
    }

    /**
     * Compares by identity, so a RoutePoint that was removed and replaced by an equal-looking one
     * counts as gone, and late answers for it are ignored.
     */
    public final boolean isRoutePoint(RoutePoint routePoint) {
        for (RoutePoint check : (List<RoutePoint>) routePoints) {
            if (check == routePoint) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the legs around a moved user point. In select mode both sides become straight
     * lines. In routing mode the leg from previous is routed first and the leg to next is chained
     * after it through routeToNext, so the two answers edit the plan one after the other; a moved
     * first point routes only to next and moves its own marker.
     */
    public final void replaceRouteSegment(RoutePoint previous, RoutePoint point, RoutePoint next) {
        if (previous != null) {
            this.clearPointsBetween(previous, point);
            if (this.selectMode) this.connectRoutePoints(previous, point);
            else this.routeBetween(previous, point, true, false, () -> this.routeToNext(next, point));
        }

        if (next != null) {
            if (this.selectMode) {
                this.clearPointsBetween(point, next);
                this.connectRoutePoints(point, next);
            } else if (previous == null) {
                this.clearPointsBetween(point, next);
                this.routeBetween(point, next, false, true, null);
            }
        }

    }

    /**
     * Second step of a chained move: clears midpoints between point and next, then routes that
     * leg, snapping point to its start.
     */
    public final void routeToNext(RoutePoint next, RoutePoint point) {
        if (next != null) {
            clearPointsBetween(point, next);
            routeBetween(point, next, false, true, null);
        }
    }

    /**
     * Handles the answer of applyRoutePlan for a freehand leg. The drawn leg is removed with
     * removeLastPoint, the matched track is joined to the previous point, and the end point is
     * re-added with the matched track attached. A toast compares routed and requested distance; a
     * failed match leaves the drawn leg and shows an error.
     */
    public final void onRouteMatched(final RouteCalculator calculator, final Track track, final String err, final int routeId) {
        if (track != null && track.size() != 0) {
            track.recalculate();
            RoutePoint last = findNthActivePoint(0);
            if (last == null) {
                return;
            }
            // findNthActivePoint(0) now returns the point before the drawn end point, because
            // removeLastPoint took that end point out of the list.
            removeLastPoint();
            RoutePoint previous = findNthActivePoint(0);
            if (previous == null) {
                return;
            }
            List previousSegments = previous.segmentPoints;
            boolean hasSegments = previousSegments != null && !previousSegments.isEmpty();
            setPointSizes(track.getMarkers(), 30);
            // removeLastPoint took the point's own marker out of the plan; adding it to the
            // track's markers lets attachTrackToPoint put it back.
            track.addMarker(last.marker, false, true);
            GeoPoint end = track.getLastPoint();
            GeoPoint start = track.getFirstPoint();
            if (end != null && start != null) {
                last.marker.latitude = end.latitude;
                last.marker.longitude = end.longitude;
                // A previous point with a leg gets its position as the first vertex when both its
                // latitude and longitude differ from the track start; a first point instead snaps
                // to the track start.
                if (hasSegments) {
                    MapOverlayItem marker = previous.marker;
                    double lat = marker.latitude;
                    if (lat != start.latitude) {
                        double lon = marker.longitude;
                        if (lon != start.longitude) {
                            TrackPoint point = new TrackPoint(lon, lat, marker.altitude, 0L);
                            track.getSegments().get(0).insertPoint(point, 0);
                        }
                    }
                } else {
                    previous.marker.latitude = start.latitude;
                    previous.marker.longitude = start.longitude;
                }
                last.segmentPoints = track.getSegments();
                last.segmentTracks = track.getMarkers();
                routePoints.add(last);
                attachTrackToPoint(last, track);
            }
            Aplicacion aplicacion = Aplicacion.instance;
            aplicacion.showToastMessage(aplicacion.getString(com.obdera.oruxmapsbeta.R.string.load_tk3, DistanceFormatter.formatDistance(calculator.getRoutedDistance()), DistanceFormatter.formatDistance(calculator.getRequestedDistance())), 0, 4);
        } else {
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.err_match, 0, 3);
            if (err != null) {
                Aplicacion.instance.showToastMessage(err, 0, 3);
            }
        }
    }

    /**
     * Sends a copy of the drawn track with the selected profile and sub profile for matching; the
     * answer reaches onRouteMatched together with the calculator for its distance figures. This
     * callback is not added to pendingCallbacks.
     */
    public final void applyRoutePlan(final Track track, final String profile, final String option) {
        final RouteCalculator calculator = new RouteCalculator();
        final RouteProvider.RouteCallback cb = (result, err, routeId) -> onRouteMatched(calculator, result, err, routeId);
        calculator.connectToRouter(track.copy(false), cb, 0.75, option, profile);
    }

    /**
     * Strips a point that the caller has already taken out of routePoints: router markers and
     * segments leave the plan, and its own marker leaves only for a midpoint, since
     * onRouteOverlayHit re-adds user points. A midpoint left at the end of the list is removed the
     * same way, and refreshPlanner runs at the end of that chain.
     */
    public final void removeRoutePoint(RoutePoint marker) {
        returnPending = false;
        final ArrayList markers = new ArrayList(plannedRoute.getMarkers());
        // remove the marker only for an intermediate point
        if (marker.type == 2) markers.remove(marker.marker);
        if (marker.segmentTracks != null) markers.removeAll(marker.segmentTracks);
        plannedRoute.setMarkers(markers);

        // remove route points segment.
        if (marker.segmentPoints != null) {
            final ArrayList aux = new ArrayList(plannedRoute.getSegments());
            aux.removeAll(marker.segmentPoints);
            setWaypoints(aux);
        }
        final int count = countRoutePoints();
        if (count < 2) setToolSelectable(true);
        circularButton.setEnabled(count >= 2);

        // remove the preceding point
        int n = routePoints.size();
        // A trailing midpoint held the first half of the stripped leg, so it goes too.
        if (n > 0 && ((RoutePoint) routePoints.get(n - 1)).type == 2) {
            removeRoutePoint((RoutePoint) routePoints.remove(n - 1));
            return;
        }
        refreshPlanner();
    }

// route generation stuff

    public final void refreshPlanner() {
        // Recomputes the totals and chart, clears the panel overlay's cached drawing of the plan
        // and rebuilds the overlays.
        updateStats();
        ((RouteOverlay) this.item).removeRoutes(plannedRoute, helperRoute);
        ((RouteOverlay) item).clearCaches();
        refreshRouteOverlays();
    }

    /**
     * Normalizes the plan and shows its length, ascent and descent; time is the sum of the points'
     * timeSeconds, e.g. legs of 600 s and 900 s show 1500 s. It then restarts the chart task and
     * resizes the second stats panel.
     */
    public final void updateStats() {
        TrackStorage.normalize(plannedRoute);
        long time = 0L;
        for (RoutePoint routePoint : (List<RoutePoint>) routePoints) {
            time += routePoint.timeSeconds;
        }
        // update info
        timeValue.setText(DistanceFormatter.formatTime(time));

        // update statistics
        this.distanceValue.setText(String.format("%s", DistanceFormatter.formatDistance(this.plannedRoute.length)));
        this.altitudeUpValue.setText(DistanceFormatter.formatAltitude(this.plannedRoute.ascent));
        this.altitudeDownValue.setText(DistanceFormatter.formatAltitude(this.plannedRoute.descent));

        // reload data points
        this.startChartTask();
        this.updateTopSheetSize();
    }

    /**
     * The panel may use 90% of the visible window width, e.g. 972 px of 1080.
     */
    public final void updateTopSheetSize() {
        Rect rect = new Rect();
        mapActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final int calc = (int) (rect.width() * 0.9);
        PanelSizer.fit(this.statsPanel2, this.plannedRoute, calc);

    }

    /**
     * Fills the alternative texts after duplicates are dropped. Each shows its own figures plus
     * the plan without the current leg, e.g. a 12000 m plan with a 3000 m current leg and a 4000 m
     * alternative shows 13000 m, so the numbers compare whole routes. The total text shows the
     * plan with the summed point times added, and only while an alternative is shown.
     */
    public final void updateRouteOverlays() {
        // The base is the plan less the current leg, whose figures each alternative replaces; with
        // no current leg nothing is subtracted.
        double planned_length = plannedRoute.length - ((currentRoute != null) ? currentRoute.length : 0.0);
        long total_time = 0L;
        for (RoutePoint routePoint : (List<RoutePoint>) routePoints) {
            total_time += routePoint.timeSeconds;
        }
        long planned_time = total_time - ((currentRoute != null) ? currentRoute.duration / 1000 : 0L);
        double planned_ascent = plannedRoute.ascent - ((currentRoute != null) ? currentRoute.ascent : 0.0);

        removeDuplicateAlternatives();
        updateStatView(segmentStatsView1, routeOverlay.getPrimaryRoute(), planned_time, planned_length, planned_ascent);
        updateStatView(segmentStatsView2, walkOverlay.getPrimaryRoute(), planned_time, planned_length, planned_ascent);
        updateStatView(segmentStatsView3, returnOverlay.getPrimaryRoute(), planned_time, planned_length, planned_ascent);

        boolean compound = segmentStatsView1.getVisibility() == View.VISIBLE || segmentStatsView2.getVisibility() == View.VISIBLE || segmentStatsView3.getVisibility() == View.VISIBLE;
        updateStatView(totalStatsView, compound ? plannedRoute : null, total_time, 0.0, 0.0);
    }

    /**
     * Routes are compared by length only. The third is dropped if
     * it equals any other. The second is dropped if it equals the first or the current leg. The
     * first is dropped if it equals the current leg. All comparisons use the routes read at the
     * start, before any overlay is cleared.
     */
    public final void removeDuplicateAlternatives() {
        Track current = currentRoute;
        Track first = routeOverlay.getPrimaryRoute();
        Track second = walkOverlay.getPrimaryRoute();
        Track third = returnOverlay.getPrimaryRoute();
        // e.g. a first alternative and a third of 5200 m each: the third is cleared even when the
        // second differs.
        if (third != null && (second != null && second.length == third.length || first != null && third.length == first.length || current != null && third.length == current.length)) {
            returnOverlay.setRoutes(null, null);
            returnOverlay.rebuildPathAsync(null, -1);
        }
        if (second != null && (first != null && second.length == first.length || current != null && current.length == second.length)) {
            walkOverlay.setRoutes(null, null);
            walkOverlay.rebuildPathAsync(null, -1);
        }
        if (first != null && current != null && first.length == current.length) {
            routeOverlay.setRoutes(null, null);
            routeOverlay.rebuildPathAsync(null, -1);
        }
    }

    /**
     * Shows the track's length, ascent and time plus the given offsets; a null track makes the
     * view INVISIBLE, keeping its space. e.g. 3600000 ms with 100 s added shows 3700 s.
     */
    public final void updateStatView(final TextView segmentStatsView, final Track track, long addedSeconds, double addedDistance, double addedAscent) {
        boolean visible = track != null;
        segmentStatsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            segmentStatsView.setText(String.format("%s ∆%s (%s) ", DistanceFormatter.formatDistance(track.length + addedDistance), DistanceFormatter.formatAscent(track.ascent + addedAscent), DistanceFormatter.formatTime(track.duration / 1000 + addedSeconds)));
        }
    }

    /**
     * Hides the four stats texts and empties the three alternative overlays; run before each new
     * request so old alternatives do not stay on screen.
     */
    public final void clearStats() {
        totalStatsView.setVisibility(View.INVISIBLE);
        segmentStatsView1.setVisibility(View.INVISIBLE);
        segmentStatsView2.setVisibility(View.INVISIBLE);
        segmentStatsView3.setVisibility(View.INVISIBLE);
        routeOverlay.clearRoutes();
        routeOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
        walkOverlay.clearRoutes();
        walkOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
        returnOverlay.clearRoutes();
        returnOverlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());

    }

    /**
     * The tool spinner and the return button are opposite: while the tool can still change, a
     * return trip cannot start.
     */
    public final void setToolSelectable(boolean selectable) {
        mainSpinner.setEnabled(selectable);
        spinner3Layout.setEnabled(selectable);
        roundButton.setEnabled(!selectable);
    }

    /**
     * Starts the return leg when there are at least two user points and plannedRoute.size() is at
     * least 2. With exactly two points all points are used at once; with more, a dialog asks
     * whether to return through every point or go straight from the last to the first. Both
     * buttons stay disabled while it is pending.
     */
    public final void beginRouting() {
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }
        int count = countRoutePoints();
        int size = plannedRoute.size();
        if (count >= 2 && size >= 2) {
            returnPending = true;
            roundButton.setEnabled(false);
            circularButton.setEnabled(false);
            if (count == 2) {
                calculateReturnRoute(true, profileIndex == 0 ? altIdSetting : 0);
            } else {
                new AlertDialogBuilder.Builder(mapActivity)
                        .setMessage(com.obdera.oruxmapsbeta.R.string.all_wpts)
                        .setType(3)
                        .setPositiveButton(com.obdera.oruxmapsbeta.R.string.all_pois, (dialog, which) -> onReturnAllPoints(dialog, which))
                        .setNegativeButton(com.obdera.oruxmapsbeta.R.string.last_and_first, (dialog, which) -> onReturnFirstLast(dialog, which))
                        .create().show();
            }
        }
    }

    public final void onReturnAllPoints(DialogInterface dialog, int which) {
        calculateReturnRoute(true, profileIndex == 0 ? altIdSetting : 0);
    }

    public final void onReturnFirstLast(DialogInterface dialog, int which) {
        calculateReturnRoute(false, profileIndex == 0 ? altIdSetting : 0);
    }

    /**
     * Centers the map on the plan's point at the given distance along it; a null answer leaves the
     * map where it is.
     */
    public final void centerOnDistance(float distance) {
        double[] point = plannedRoute.pointAtDistance(distance);
        if (point != null) {
            mapActivity.getMapView().moveTo(point[0], point[1]);
        }
    }

    /**
     * Handles the folder picker's result: the grant is kept across restarts, and the profile
     * folder is looked up again to tell the user whether access now works. A null result reports
     * failure.
     */
    public void onBrouterFolderResult(Intent intent) {
        DocumentFile document;
        if (intent != null && intent.getData() != null) {
            Aplicacion.instance.getContentResolver().takePersistableUriPermission(intent.getData(), 3);
            document = SafFileUtils.findDocumentFile(Aplicacion.instance, new File(BrouterSegments.getProfileDir()), true, false, false);
        } else {
            document = null;
        }
        new AlertDialogBuilder.Builder(mapActivity)
                .setTitle(com.obdera.oruxmapsbeta.R.string.warning)
                .setType(3)
                .setMessageText(mapActivity.getString(document != null ? com.obdera.oruxmapsbeta.R.string.ok_brouter_access : com.obdera.oruxmapsbeta.R.string.ko_brouter_access))
                .setPositiveButton(com.obdera.oruxmapsbeta.R.string.ok, null)
                .create().show();
    }

    /**
     * Opens the waypoint picker unless a return leg is pending.
     */
    public final void openWaypoints() {
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }
        mapActivity.showWaypointPicker(true, true);
    }

    public final void openMapPick() {
        if (returnPending) {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.err_return_added, 3);
            return;
        }
        mapActivity.showMapPicker(true);
    }

    /**
     * Opens the online search; unlike the other pickers it does not check returnPending.
     */
    public final void openSearch() {
        mapActivity.showOnlineSearch(true);
    }

    /**
     * Joins two points with a straight segment.
     */
    public final void addSegmentFromRoute(RoutePoint point, double lon1, double lat1, float alt1, double lon2, double lat2, float alt2) {
        // The new segment is appended to the plan and becomes point's only leg; distance, time and
        // the climb from computeStats are added to the point and the plan.
        PolylineShape segment = plannedRoute.addNewSegment();
        point.segmentPoints = List.of(segment);
        TrackPoint start = new TrackPoint(lon1, lat1, alt1, 0L);
        TrackPoint end = new TrackPoint(lon2, lat2, alt2, 0L);
        segment.addPoint(start, true);
        segment.addPoint(end, true);
        double distance = start.distance;
        segment.length += distance;
        // length is the plan's total length. The time comes from the average speed of timed
        // legs and is 0 when no leg has a time.
        plannedRoute.length += distance;
        point.timeSeconds = timeForDistance(distance);
        point.distanceMeters = distance;
        segment.computeStats(true);
        Track track = new Track();
        track.setSegments(List.of(segment));
        TrackStorage.attach(track);
        segment.overlay = plannedRoute;
        plannedRoute.ascent += segment.ascent;
        plannedRoute.descent += segment.descent;
        plannedRoute.setSimplifiedPoints(null);
        refreshPlanner();
    }

    /**
     * Replaces the segment ending at {@code to} with a straight line from {@code from}.
     */
    public final void connectRoutePoints(RoutePoint from, RoutePoint to) {
        // Works on a copy of the segment list and puts the straight segment at the index of to's
        // old first segment, so the leg keeps its place in the middle of the plan. If that segment
        // is no longer in the plan, nothing changes. to's router markers leave the plan, since a
        // straight line has none.
        List segments = new ArrayList<>(plannedRoute.getSegments());
        List toSegments = to.segmentPoints;
        if (toSegments != null && !toSegments.isEmpty()) {
            int index = segments.indexOf(to.segmentPoints.get(0));
            if (index < 0) {
                return;
            }
            segments.removeAll(to.segmentPoints);
            PolylineShape segment = new PolylineShape(plannedRoute);
            TrackPoint start = new TrackPoint(from.marker.longitude, from.marker.latitude, from.marker.altitude, 0L);
            TrackPoint end = new TrackPoint(to.marker.longitude, to.marker.latitude, to.marker.altitude, 0L);
            segment.addPoint(start, true);
            segment.addPoint(end, true);
            double distance = start.distance;
            segment.length += distance;
            segments.add(index, segment);
            to.segmentPoints = List.of(segment);
            to.timeSeconds = timeForDistance(distance);
            to.distanceMeters = distance;
            // Climb comes from the two end altitudes only, e.g. 120 m to 150 m adds 30 m of
            // ascent, and 150 m to 120 m adds 30 m of descent.
            float climb = end.altitude - start.altitude;
            if (climb > 0.0F) {
                double up = climb;
                segment.ascent += up;
                plannedRoute.ascent += up;
            } else if (climb < 0.0F) {
                double down = -climb;
                segment.descent += down;
                plannedRoute.descent += down;
            }
            setWaypoints(segments);
        }
        if (to.segmentTracks != null) {
            List markers = new ArrayList<>(plannedRoute.getMarkers());
            markers.removeAll(to.segmentTracks);
            plannedRoute.setMarkers(markers);
            to.segmentTracks = null;
        }
        clearStats();
        refreshPlanner();
    }

    /**
     * Removes the intermediate points found between two route points.
     */
    public final void clearPointsBetween(RoutePoint from, RoutePoint to) {
        // Walks routePoints and removes the midpoints strictly between from and to, each with its
        // segments and markers; user and no-go points in that range stay. If from is not found,
        // nothing is removed.
        Iterator iterator = routePoints.iterator();
        boolean inside = false;
        while (iterator.hasNext()) {
            RoutePoint rp = (RoutePoint) iterator.next();
            if (!inside) {
                if (rp == from) {
                    inside = true;
                }
                continue;
            }
            if (rp == to) {
                break;
            }
            if (rp.type == 2) {
                iterator.remove();
                if (rp.segmentPoints != null) {
                    List segments = new ArrayList<>(plannedRoute.getSegments());
                    segments.removeAll(rp.segmentPoints);
                    setWaypoints(segments);
                }
                List markers = new ArrayList<>(plannedRoute.getMarkers());
                if (rp.segmentTracks != null) {
                    markers.removeAll(rp.segmentTracks);
                }
                markers.remove(rp.marker);
                plannedRoute.setMarkers(markers);
            }
        }
    }

    /**
     * Recalculates the route between two points.
     */
    public final void routeBetween(final RoutePoint from, final RoutePoint to, final boolean moveEnd, final boolean moveStart, final Runnable then) {
        // Routes the leg from from to to for a moved point and puts the answer where to's old leg
        // was. Answers arriving after either point left the plan are dropped, a failed answer
        // becomes a straight line, and then runs after the plan is updated. The callback removes
        // itself after one answer, since no alternatives are asked for.
        RouteProvider.RouteCallback cb = new RouteProvider.RouteCallback() {
            @Override
            public void onResult(Track track, String err, int routeId) {
                pendingCallbacks.remove(this);
                if (destroyed) {
                    return;
                }
                // contains uses identity here, as RoutePoint has no equals of its own.
                if (routePoints.contains(from) && routePoints.contains(to)) {
                    // A midpoint that becomes an end of a recalculated leg is promoted to a user
                    // point with the red marker.
                    if (from.type == 2) {
                        from.type = 0;
                        from.marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
                    }
                    if (to.type == 2) {
                        to.type = 0;
                        to.marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.red_68), false);
                    }
                    if (track == null) {
                        connectRoutePoints(from, to);
                        if (then != null) {
                            then.run();
                        }
                        return;
                    }
                    setPointSizes(track.getMarkers(), 30);
                    List segments = new ArrayList<>(plannedRoute.getSegments());
                    List toSegments = to.segmentPoints;
                    if (toSegments != null && !toSegments.isEmpty()) {
                        // If to's old leg is no longer in the plan, the answer is dropped and then
                        // does not run.
                        int index = segments.indexOf(to.segmentPoints.get(0));
                        if (index < 0) {
                            return;
                        }
                        segments.removeAll(to.segmentPoints);
                        to.timeSeconds = track.duration / 1000;
                        to.distanceMeters = track.length;
                        List[] halves;
                        if (track.size() > 10) {
                            halves = track.splitInHalf();
                        } else {
                            halves = null;
                        }
                        // Same split as attachTrackToPoint, but the midpoint and both halves are
                        // inserted at to's position instead of at the end.
                        if (halves != null) {
                            List firstHalf = halves[0];
                            List secondHalf = halves[1];
                            GeoPoint p = findLastTrackPoint(firstHalf);
                            if (p != null) {
                                MapOverlayItem marker = new Waypoint(plannedRoute, 0, 0, p.longitude, p.latitude, p.altitude, new Date(), 1, "", "%key_no_add%");
                                marker.verticalAnchor = 0.5F;
                                marker.setBitmap(BitmapFactory.decodeResource(Aplicacion.instance.getResources(), com.obdera.oruxmapsbeta.R.drawable.green_34), false);
                                plannedRoute.addMarker(marker, false, true);
                                RoutePoint middle = new RoutePoint(marker, 2);
                                middle.segmentPoints = firstHalf;
                                to.segmentPoints = secondHalf;
                                int position = routePoints.indexOf(to);
                                routePoints.add(position, middle);
                                segments.addAll(index, firstHalf);
                                segments.addAll(index + firstHalf.size(), secondHalf);
                            } else {
                                to.segmentPoints = track.getSegments();
                                segments.addAll(index, track.getSegments());
                            }
                        } else {
                            to.segmentPoints = track.getSegments();
                            segments.addAll(index, track.getSegments());
                        }
                        // moveEnd snaps to to the route's end; otherwise moveStart snaps from to
                        // its start.
                        if (moveEnd) {
                            GeoPoint end = track.getLastPoint();
                            if (end != null) {
                                to.marker.longitude = end.longitude;
                                to.marker.latitude = end.latitude;
                            }
                        } else if (moveStart) {
                            GeoPoint start = track.getFirstPoint();
                            if (start != null) {
                                from.marker.longitude = start.longitude;
                                from.marker.latitude = start.latitude;
                            }
                        }
                        setWaypoints(segments);
                    }
                    // Router markers are swapped only when to already had some; a leg that had
                    // none gets none.
                    if (to.segmentTracks != null) {
                        List markers = new ArrayList<>(plannedRoute.getMarkers());
                        markers.removeAll(to.segmentTracks);
                        markers.addAll(track.getMarkers());
                        plannedRoute.setMarkers(markers);
                        to.segmentTracks = track.getMarkers();
                    }
                    refreshPlanner();
                    if (then != null) {
                        then.run();
                    }
                }
            }
        };
        pendingCallbacks.add(cb);
        ArrayList points = new ArrayList<>();
        points.add(from.marker);
        points.add(to.marker);
        clearStats();
        // No alternatives for a moved point, so only routeId 0 arrives.
        dispatchRouteRequest(points, helperRoute.getMarkers(), cb, 0, profileIndex, 0, -1.0, 0.0);
    }

    /**
     * Sends a route request for a tool. Tool 2 goes online with the vehicle name and the locale
     * and without the no-go markers. Tool 0 sends points plus excluded markers to the offline
     * provider once per routeId from 0 to alternatives with the selected profile and sub profile.
     * Tool 1 sends them once with its online profile name.
     */
    public final void dispatchRouteRequest(List points, List excluded, RouteProvider.RouteCallback callback, int alternatives, int tool, int setType, double ya, double xa) {
        clearStats();
        int i = 0;
        boolean online = tool == 2;
        RouteProvider provider;
        if (online) {
            provider = onlineRouter;
        } else {
            provider = offlineRouter;
        }
        if (online) {
            String locale = Aplicacion.currentLocale.toString();
            // The locale string is cut to its first five characters, e.g. zh_CN_#Hans becomes
            // zh_CN.
            if (locale.length() > 5) {
                locale = locale.substring(0, 5);
            }
            String[] args = new String[2];
            args[0] = selectedProfile = entriesRoute[vehicleSpinner.getSelection()];
            selectedSubProfile = locale;
            args[1] = locale;
            provider.routeWithCallback(points, callback, true, 0, 0, -1.0, 0.0, args);
        } else {
            ArrayList all = new ArrayList<>(points);
            all.addAll(excluded);
            try {
                if (tool == 0) {
                    selectedProfile = routeProfiles[vehicleSpinner.getSelection()];
                    selectedSubProfile = routeSubProfiles != null ? routeSubProfiles[typeSpinner.getSelection()] : null;
                    // routeId i is passed to the provider, and its answer comes back with it, so
                    // with 2 alternatives ids 0, 1 and 2 are requested.
                    for (; i <= alternatives; i++) {
                        provider.routeWithCallback(all, callback, false, i, setType, ya, xa, selectedProfile, selectedSubProfile);
                    }
                } else {
                    // Tool 1 gets one request with no sub profile and no alternatives.
                    String[] args = {selectedProfile = routeProfilesOn[vehicleSpinner.getSelection()]};
                    selectedSubProfile = null;
                    provider.routeWithCallback(all, callback, true, 0, 0, -1.0, 0.0, args);
                }
            } catch (Exception e) {
                for (; i <= alternatives; i++) {
                    callback.onResult(null, e.getMessage(), i);
                }
            }
        }
    }

    /**
     * Saves the spinner choices and asks for confirmation when there are at least two user points;
     * otherwise it shows an error toast.
     */
    public final void createRoute() {
        // save preferences as warranty
        savePreferences();
        if (countRoutePoints() > 1) {
            View dialogView = View.inflate(mapActivity, com.obdera.oruxmapsbeta.R.layout.ask_create_route, null);
            new CustomDialog.Builder(mapActivity)
                    .setView(dialogView)
                    .setTitle(com.obdera.oruxmapsbeta.R.string.qa_rut_create2)
                    .setPositiveButton(com.obdera.oruxmapsbeta.R.string.ok, (dialog2, i) -> onCreateRouteConfirmed(dialog2, i))
                    .setNegativeButton(com.obdera.oruxmapsbeta.R.string.cancel, null)
                    .create().show();
        } else {
            mapActivity.safeToast(com.obdera.oruxmapsbeta.R.string.error_puntos);
        }

    }

    public final void onCreateRouteConfirmed(DialogInterface dialog, int which) {
        // The holder is shared by the cancel listener and deliverTrack: once cancelled, the
        // finished track is dropped instead of delivered.
        final FlagHolder holder = new FlagHolder();
        this.mapActivity.displayProgressDialog(this.mapActivity.getString(com.obdera.oruxmapsbeta.R.string.calculando_ruta), (progress) -> onProgressCancelled(holder, progress), true);
        Aplicacion.instance.getWorkerExecutor().execute(() -> createTrackInBackground(holder));

    }

    /**
     * Builds from a copy of the plan, so cancelling leaves the live plan as it is.
     */
    public final void createTrackInBackground(FlagHolder holder) {
        this.buildFinalTrack(this.plannedRoute.copy(false), holder);
    }

    /**
     * Works on a copy of plannedRoute, so a cancelled build leaves the plan as it was; the planner
     * is destroyed once the track is delivered.
     */
    public final void buildFinalTrack(Track track, FlagHolder holder) {
        // Runs on the worker thread. It reads routePoints and the include flags, prepends
        // initialRoute when there is one, and names the segments in order, e.g. name 1, name 2,
        // before posting the result to the main thread.
        setPointSizes(track.getMarkers(), 0);
        // duration is read before attach and normalize and written back after them, so the value
        // after those calls equals the one before.
        long time = track.duration;
        if (initialRoute != null) {
            appendInitialRoute(initialRoute, track);
        }
        TrackStorage.attach(track);
        TrackStorage.normalize(track);
        track.duration = time;
        List markers = new ArrayList<>(track.getMarkers());
        // Keeps router markers only with includeDirections. Kept user points are re-added when the
        // markers were cleared, and removed when includeWaypoints is off; midpoints are removed in
        // both cases.
        if (!includeDirections) {
            markers.clear();
        }
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            if (includeWaypoints && rp.type == 0) {
                // User points whose description is the midpoint key, which routeBetween can
                // promote, are not re-added when the list was cleared.
                if (!includeDirections && !"%key_no_add%".equals(rp.marker.getDescription())) {
                    markers.add(rp.marker);
                }
                rp.marker.verticalAnchor = 0.0F;
                rp.marker.refresh(true);
                continue;
            }
            if (includeDirections) {
                markers.remove(rp.marker);
            }
        }
        track.setMarkers(markers);
        track.flags = 0;
        RouteInfoWriter.write(track, profileIndex, selectedProfile, selectedSubProfile);
        track.setSimplifiedPoints(SlopeSegmenter.buildSegments(track));
        String name = Aplicacion.instance.getString(com.obdera.oruxmapsbeta.R.string.segmento);
        int i = 1;
        for (PolylineShape segment : track.getSegments()) {
            segment.setName(name + " " + i);
            i++;
        }
        // Delivery runs on the main thread, where the progress dialog and the handler live.
        Aplicacion.instance.runOnMainThread(() -> deliverTrack(holder, track));
    }

    /**
     * Does nothing when the user cancelled or the activity is destroyed; otherwise the track is
     * recalculated, sent to the activity's handler and the planner finishes.
     */
    public final void deliverTrack(FlagHolder holder, Track track) {
        if (!holder.flag) {
            MiSherlockFragmentActivity activity = mapActivity;
            if (!activity.destroyed) {
                activity.dismissProgressDialog();
                Message message = mapActivity.getHandler().obtainMessage(6749);
                track.recalculate();
                message.arg1 = 0;
                message.arg2 = 55;
                message.obj = track;
                message.sendToTarget();
                finishPlanner();
            }
        }
    }

    /**
     * Closes the planner after a build: clears the panel overlay's routes, destroys the planner
     * and reports true to the listener.
     */
    public final void finishPlanner() {
        ((RouteOverlay) item).clearRoutes();
        destroy();
        mapActivity.refreshMapView();
        mapListener.onPanelToggled(this, true);
    }

    /**
     * Marks the build as cancelled for deliverTrack and closes the progress dialog; the worker
     * keeps building, but its result is dropped.
     */
    public final void onProgressCancelled(FlagHolder holder, DialogInterface dialog) {
        holder.flag = true;
        this.mapActivity.dismissProgressDialog();
    }

    /**
     * Saves the sheet states and switch values, lays the sheets out for the tour and starts it on
     * the next loop pass. Saved states other than 3 or 4 are stored as 4, so the restore uses one
     * of those two.
     */
    public final void startShowcase() {
        final boolean stats2Checked = this.stats2Switch.isChecked();
        final boolean statsChecked = this.statsSwitch.isChecked();
        int topState = this.topSheet.getState();
        int bottomState = this.behavior.getState();
        final int top = topState != 4 && topState != 3 ? 4 : topState;
        final int bottom = bottomState != 4 && bottomState != 3 ? 4 : bottomState;
        this.topSheet.setState(4);
        this.behavior.setState(3);
        this.statsSwitch.setChecked(false);
        this.stats2Switch.setChecked(false);
        Aplicacion.instance.post(() -> runShowcase(stats2Checked, statsChecked, top, bottom));

    }

    /**
     * Waits for the next location event with a cancellable dialog. If the location service is off,
     * the track logger is started for the wait and stopped again when a fix arrives or the dialog
     * is cancelled. The listener removes itself after its first event, so it adds a single point.
     */
    public final void waitForGpsFix() {
        final boolean enabled = LocationService.getInstance().isEnabled();
        if (!enabled) {
            TrackLogger.getInstance().startRecording(false, 3);
        }

        final LocationListener2 listener = new LocationListener2() {
            @Override
            public void onLocationEvent(LocationEvent event) {
                RoutePlanner.this.mapActivity.dismissProgressDialog();
                RoutePlanner.this.onPositionSet(null, event.location.getLatitude(), event.location.getLongitude(), (float) event.location.getAltitude(),
                        RoutePlanner.this.host.convertPoints(null), false);
                if (!enabled) {
                    TrackLogger.getInstance().stopLogging(0, null, false);
                }

                Aplicacion.instance.progressNotifier.removeListener(LocationEvent.LOCATION, this);
            }
        };
        this.mapActivity.displayProgressDialog(this.mapActivity.getString(com.obdera.oruxmapsbeta.R.string.wait_gps), (dialog) -> stopLocationRequest(enabled, listener, dialog), false);
        Aplicacion.instance.progressNotifier.addListener(LocationEvent.LOCATION, listener);
    }

    /**
     * Cancel path of waitForGpsFix: stops the logger only if the wait started it, and removes the
     * listener so a late fix adds no point.
     */
    public static void stopLocationRequest(boolean enabled, LocationListener2 listener, DialogInterface dialog) {
        if (!enabled) {
            TrackLogger.getInstance().stopLogging(0, null, false);
        }
        Aplicacion.instance.progressNotifier.removeListener(LocationEvent.LOCATION, listener);
    }

    /**
     * Shows the install prompt with links made clickable; link setup errors are ignored, and the
     * positive button opens the store page.
     */
    public static void showBrouterInstallDialog(Context context) {
        SpannableString message = new SpannableString(context.getString(com.obdera.oruxmapsbeta.R.string.install_broute));
        TextView view = new TextView(context);
        int padding = (int) (Aplicacion.instance.config.density * 4.0F);
        view.setPadding(padding, padding, padding, padding);
        view.setText(message);
        view.setAutoLinkMask(-1);
        try {
            view.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
            Linkify.addLinks(message, 15);
        } catch (Exception e) {
        }
        new CustomDialog.Builder(context)
                .setView(view)
                .setTitle(com.obdera.oruxmapsbeta.R.string.info)
                .setNegativeButton(com.obdera.oruxmapsbeta.R.string.cancel, null)
                .setPositiveButton(com.obdera.oruxmapsbeta.R.string.go_market, (dialog, which) -> onGoMarketClicked(context, dialog, which))
                .create().show();
    }

    /**
     * Opens the routing app's store page; failures, such as a missing store app, are ignored.
     */
    public static void onGoMarketClicked(Context context, DialogInterface dialog, int which) {
        try {
            context.startActivity(new Intent("android.intent.action.VIEW")
                    .setData(Uri.parse("market://details?id=btools.routingapp")));
        } catch (Exception e) {
        }
    }

    /**
     * Reacts only when a moved marker is saved; it looks up its RoutePoint and rebuilds the legs
     * on both sides with the nearest user points before and after it.
     */
    @Override
    public void onItemUpdated(final MapOverlayItem marker, boolean pendingSave) {
        if (!pendingSave) return;
        for (int i = 0; i < routePoints.size(); i++) {
            RoutePoint rp = (RoutePoint) routePoints.get(i);
            if (rp.marker == marker) {
                replaceRouteSegment(previousActivePoint(i), rp, nextActivePoint(i));
                return;
            }
        }
    }

    @Override
    public void collectItems(List list, MapContext.TouchArea area) {
        // Offers the markers of every route point near the touch, no-go points and midpoints
        // included, to the host's hit test.
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            if (rp.marker.isNear(area)) {
                list.add(rp.marker);
            }
        }
    }

    @Override
    public int getPanelHeight() {
        // 140 dp, e.g. 420 px at density 3.
        return (int) (Aplicacion.instance.config.density * 140.0F);
    }

    public final void collapseTopSheet() {
        topSheet.setState(4);
    }

    /**
     * Adds the posted initial point through onPositionSet without the tap test.
     */
    public final void moveToCoordinate(TrackPoint point, int[] screen) {
        onPositionSet(null, point.lat, point.lon, point.altitude, screen, false);
    }

    /**
     * Counts user points only; no-go points and midpoints are not counted, so two user points and
     * one midpoint give 2.
     */
    public final int countRoutePoints() {
        int count = 0;
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            if (rp.type == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Estimates the time for a distance from the average speed of the known segments.
     */
    public final long timeForDistance(double distance) {
        // Average speed is the known meters over the known seconds of the legs that have both.
        // Legs with meters but no time then get an estimate, e.g. legs of 1000 m in 200 s and 500
        // m in 100 s give 5 m/s, a 600 m leg without time gets 120 s, and a request for 300 m
        // returns 60 s. With no timed leg the result is 0.
        boolean missing = false;
        long time = 0L;
        double known = 0.0;
        for (RoutePoint rp : (List<RoutePoint>) routePoints) {
            double meters = rp.distanceMeters;
            if (meters > 0.0) {
                long seconds = rp.timeSeconds;
                if (seconds > 0L) {
                    time += seconds;
                    known += meters;
                    continue;
                }
            }
            missing = true;
        }
        if (time > 0L) {
            double speed = known / time;
            if (speed > 0.0) {
                if (missing) {
                    for (RoutePoint rp : (List<RoutePoint>) routePoints) {
                        double meters = rp.distanceMeters;
                        if (meters > 0.0 && rp.timeSeconds == 0L) {
                            rp.timeSeconds = (long) (meters / speed);
                        }
                    }
                }
                return (long) (distance / speed);
            }
        }
        return 0L;
    }

    /**
     * Swaps the tapped alternative with the current leg. The last user point loses its leg through
     * removeRoutePoint, is appended again and gets the alternative attached, and the overlay then
     * shows the old leg, so a second tap swaps back. Nothing happens without a current leg, or
     * when the last entry is not a user point.
     */
    public final void onRouteOverlayHit(RouteOverlay overlay) {
        int size = routePoints.size();
        if (size == 0) {
            return;
        }
        Track track = overlay.getPrimaryRoute();
        if (track != null && currentRoute != null) {
            size--;
            RoutePoint last = (RoutePoint) routePoints.get(size);
            if (last.type != 0) {
                return;
            }
            routePoints.remove(size);
            removeRoutePoint(last);
            routePoints.add(last);
            attachTrackToPoint(last, track);
            overlay.setRoutes(currentRoute, null);
            currentRoute = track;
            overlay.rebuildPathAsync(host.getRecorder(), host.getMapMode());
        }
    }

    /**
     * Counts user points from the end and returns the point where count reaches 0 or below, so 0
     * and 1 both return the last one. With A, B, C, count 2 gives B and count 4 gives null.
     */
    public final RoutePoint findNthActivePoint(int count) {
        for (int i = routePoints.size() - 1; i >= 0; i--) {
            final RoutePoint point = (RoutePoint) routePoints.get(i);
            if (point.type == 0) {
                count--;
                if (count <= 0) return point;
            }
        }
        return null;
    }

    /**
     * Nearest user point before index, skipping no-go points and midpoints, or null.
     */
    public final RoutePoint previousActivePoint(int index) {
        for (int i = index - 1; i >= 0; i--) {
            RoutePoint point = (RoutePoint) routePoints.get(i);
            if (point.type == 0) {
                return point;
            }
        }
        return null;
    }

    /**
     * Nearest user point after index, skipping no-go points and midpoints, or null.
     */
    public final RoutePoint nextActivePoint(int index) {
        for (index++; index < routePoints.size(); index++) {
            RoutePoint point = (RoutePoint) routePoints.get(index);
            if (point.type == 0) {
                return point;
            }
        }
        return null;
    }

    public final void onResearchToggled(CompoundButton button, boolean checked) {
        setShowRouteTrack(checked);
    }

    /**
     * Sets config.showRouteTrack and stores it in the named preferences under re_shc_rut.
     */
    public final void setShowRouteTrack(boolean value) {
        AppConfig config = Aplicacion.instance.config;
        config.showRouteTrack = value;
        SharedPreferences prefs = PreferenceStore.getNamed(config.prefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("re_shc_rut", value).apply();
    }

    /**
     * Sets iconSize on each marker in the list: 30 for planning markers and 0 before a final
     * build.
     */
    public final void setPointSizes(List markers, int size) {
        Iterator iterator = markers.iterator();
        while (iterator.hasNext()) {
            ((MapOverlayItem) iterator.next()).iconSize = size;
        }
    }

    /**
     * Applies the tweaks dialog. The two include flags are set before the radius is parsed, so
     * they stay changed even when an unparsable radius keeps the dialog open with an error. With a
     * valid radius the other settings are taken, stored when rememberSettings is on, the default
     * vehicle and type are saved under the source suffix, and the dialog closes.
     */
    public final void applyTweaks(CheckBox wptsBox, CheckBox calcWptsBox, EditText radiusText, CheckBox keepBox, CheckBox matchBox, CheckBox showDistBox,
            FormatSpinnerAdapter altIds, SharedPreferences prefs, FormatSpinnerAdapter vehicleAdapter, boolean noBrouter, FormatSpinnerAdapter typeAdapter, boolean oldShowDistance, DialogInterface dialog) {
        includeDirections = wptsBox.isChecked();
        includeWaypoints = calcWptsBox.isChecked();
        double radius;
        double factor;
        try {
            radius = Double.parseDouble(radiusText.getText().toString());
            factor = Aplicacion.instance.config.distanceFactor;
        } catch (Exception e) {
            Aplicacion.instance.showMessage(com.obdera.oruxmapsbeta.R.string.wrong_radius, 0, 3);
            return;
        }
        // The field is in display units, e.g. 3 with a factor of 1.5 gives 2 internally; the
        // preference keeps the display value.
        searchRadius = radius / factor;
        rememberSettings = keepBox.isChecked();
        matchBrouter = matchBox.isChecked();
        showDistance = showDistBox.isChecked();
        altIdSetting = altIds.getSelection();
        SharedPreferences.Editor editor = PreferenceStore.getEditor();
        editor.putBoolean("kp_rp_set", rememberSettings);
        if (rememberSettings) {
            editor.putBoolean("dirs_rp_set", includeDirections);
            editor.putBoolean("mtch_br_p", matchBrouter);
            editor.putBoolean("wpts_rp_set", includeWaypoints);
            editor.putBoolean("sh_di_cur", showDistance);
            editor.putInt("br_sp_altids", altIdSetting);
            editor.putFloat("rad_rp_se", (float) Double.parseDouble(radiusText.getText().toString()));
        }
        editor.apply();
        SharedPreferences.Editor editor2 = prefs.edit();
        // The default type is stored only when profile 0 has a type list, since typeAdapter is
        // null otherwise.
        editor2.putInt("br_2_veh_df" + (customBrouterPresent ? "3" : Aplicacion.instance.config.brouterOffline ? "2" : "1"), vehicleAdapter.getSelection());
        if (!noBrouter) {
            editor2.putInt("br_2_typ_df" + (customBrouterPresent ? "3" : Aplicacion.instance.config.brouterOffline ? "2" : "1"), typeAdapter.getSelection());
        }
        editor2.apply();
        if (showDistance != oldShowDistance) {
            refreshRouteOverlays();
        }
        dialog.dismiss();
    }

    /**
     * One point of the plan: its marker, its type (0 user, 1 no-go, 2 midpoint) and the leg that
     * ends at it.
     */
    public static class RoutePoint {
        /**
         * Segments of the leg ending here, removed with the point; null for a first point and for
         * no-go points.
         */
        public List segmentPoints;
        /**
         * Router markers that came with this point's leg, taken out of the plan with it.
         */
        public List segmentTracks;
        /**
         * Leg time in seconds, summed for the top-sheet time and used by timeForDistance; 0 means
         * unknown.
         */
        public long timeSeconds;
        /**
         * Leg length in meters; legs with 0 are left out of timeForDistance's average.
         */
        public double distanceMeters;
        public final MapOverlayItem marker;
        public int type;

        public RoutePoint(MapOverlayItem marker, int type) {
            this.marker = marker;
            this.type = type;
        }
    }

    /**
     * Per-tool spinner setup: vehicle list, optional type list, and the preference keys that hold
     * their selections.
     */
    public static class BrouterProfile {
        public String[] vehicleEntries;
        public String[] typeEntries;
        public String vehicleKey;
        public String typeKey;
    }
}
