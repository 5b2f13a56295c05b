/*
 * Builds the list and report views for map items: a dialog hosts a RecyclerView whose adapter
 * turns each item into a report card with title, HTML description, coordinates, altitude, date,
 * distances, a heading arrow and a drop-down of actions. bindItem maps each item's type to an
 * integer action type. fillReportView runs setupButtons for that type and then fills the shared
 * fields. The per-type setup methods build parallel id, label and icon lists, which
 * showButtonSpinner turns into spinner entries. Picking an entry hands the caller's click listener
 * the input layout, carrying the chosen button id and the item as tag, and progress events rebind
 * the whole list while the dialog is open.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only static members and nested classes; nothing shown here creates an instance.
 */
public abstract class WaypointListViews {

    /**
     * Returns null without showing anything when the list is empty, otherwise the shown dialog's
     * underlying Dialog. The flags reach the adapter by position: allowEdit stays allowEdit,
     * allowDelete becomes the starting collapsed state of every row, allowMap selects compact,
     * useNativeAndroid becomes showExtras, and showDistance is forwarded as showDistance. location
     * must be non-null, since every bind measures from it.
     */
    public static Dialog showWaypointDialog(final Activity activity, List waypoints, Location location, View.OnClickListener listener, final DialogInterface.OnDismissListener onDismissListener, boolean allowEdit, boolean allowDelete, boolean allowMap, boolean useNativeAndroid, boolean showDistance) {
        if (waypoints.isEmpty()) return null;
        View inflatedView = View.inflate(activity, R.layout.lista_wpt_rv, null);
        final RecyclerView.Adapter adapter = new WaypointAdapter(activity, 

        waypoints, location, listener, allowEdit, allowDelete, allowMap, useNativeAndroid, showDistance);
        ((RecyclerView) inflatedView.findViewById(R.id.LinearLayout_lista_wpt_track)).setAdapter(adapter);
        ((RecyclerView) inflatedView.findViewById(R.id.LinearLayout_lista_wpt_track)).setLayoutManager(new LinearLayoutManager(activity));

        CustomDialog dialog = new CustomDialog.Builder(activity).cancelable(true).positiveButton(R.string.aceptar, null).view(inflatedView).create();
        // Rebinds every row on each progress event of AppEvent.TYPE while the dialog is open.
        final AppEventListener eventListener = appEvent -> { adapter.notifyDataSetChanged(); };
        Aplicacion.instance.progressNotifier.addListener(AppEvent.TYPE, eventListener);
        // On dismiss the listener is removed before AppEvent(0) is posted, so the closing dialog
        // does not rebind its own rows for that event; the caller's dismiss listener runs last and
        // may be null.
        dialog.setOnDismissListener((DialogInterface.OnDismissListener) dialog1 -> {
            Aplicacion.instance.progressNotifier.removeListener(AppEvent.TYPE, eventListener);
            Aplicacion.instance.progressNotifier.post(new AppEvent(0));
            if (onDismissListener != null) onDismissListener.onDismiss(dialog1);
        });
        dialog.show();
        return dialog.dialog;
    }

    /**
     * Adapter over a raw list whose elements must all be MapOverlayItem, since bindItem casts each
     * one; rows share WaypointViewHolder and keep a per-position expand flag.
     */
    public static class WaypointAdapter extends RecyclerView.Adapter {
        public final Activity activity;
        public final List waypoints;
        public final Location location;
        public final View.OnClickListener listener;
        /**
         * True means the row is collapsed: bindItem hides the expandable layout for true and shows
         * it for false. The array is sized once from the list at construction, so positions must
         * stay below that size while the adapter is in use.
         */
        public final boolean[] expandedStates;
        public final boolean allowEdit;
        public final boolean compact;
        public final boolean showExtras;
        public final boolean showDistance;

        /**
         * collapsed fills every entry of expandedStates, so all rows start either collapsed or
         * expanded.
         */
        public WaypointAdapter(Activity activity, List waypoints, Location location, View.OnClickListener listener, boolean allowEdit, boolean collapsed, boolean compact, boolean showExtras, boolean showDistance) {
            this.activity = activity;
            this.waypoints = waypoints;
            this.location = location;
            this.listener = listener;
            this.expandedStates = new boolean[waypoints.size()];
            this.allowEdit = allowEdit;
            this.compact = compact;
            this.showExtras = showExtras;
            this.showDistance = showDistance;
            Arrays.fill(this.expandedStates, collapsed);
        }

        @Override
        public WaypointViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
            // Each row inflates the same report layout that createReportView uses; attachToRoot is
            // false because the RecyclerView attaches the row itself.
            View inflatedView = activity.getLayoutInflater().inflate(R.layout.informe_wpt_track, parent, false);
            return new WaypointViewHolder(inflatedView);
        }

        @Override
        public void onBindViewHolder( RecyclerView.ViewHolder holder, int position) {
            bindItem((WaypointViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return waypoints.size();
        }

        /**
         * Measures distance and bearing from the adapter's location to the item, then picks an
         * action type from the item type and fills the card through bindReportView. Arguments
         * match bindReportView's parameters by position, so allowEdit lands in showArrow and
         * showDistance in readOnly: the arrow appears only for the types that pass allowEdit, and
         * showDistance true makes the setups that honour readOnly drop or skip their action
         * entries.
         */
        public void bindItem( WaypointViewHolder holder, int position) {
            MapOverlayItem item = (MapOverlayItem) waypoints.get(position);
            double distance = GeoUtils.distance(item.latitude, item.longitude, location.getLatitude(), location.getLongitude());
            double headingTo = GeoUtils.bearing(location.getLatitude(), location.getLongitude(), item.latitude, item.longitude);
            // Without a listener every item gets action type 0, which hides the whole button area,
            // and neither arrow nor extras are shown.
            if (listener == null) {
                bindReportView(holder, activity, item, 0, DistanceFormatter.formatDistance(distance), headingTo, null, false, false, showDistance);
            } else {
                // Type to action type: SARTEAM 37, OSM_NODE_SEARCH 9, OSM_NODE 7, NONE 0, POLYGON
                // -1, EDITABLE 1, NORMAL 5 when compact else 2, TRACK 3, TRACK2 8, OVERLAY 6. Only
                // EDITABLE, NORMAL, TRACK, TRACK2 and OVERLAY pass allowEdit through as the arrow
                // flag.
                switch (item.type) {
                    case SARTEAM:
                        bindReportView(holder, activity, item, 37, DistanceFormatter.formatDistance(distance), headingTo, listener, false, showExtras, showDistance);
                        break;
                    case OSM_NODE_SEARCH:
                        bindReportView(holder, activity, item, 9, DistanceFormatter.formatDistance(distance), headingTo, listener, false, showExtras, showDistance);
                        break;
                    case OSM_NODE:
                        bindReportView(holder, activity, item, 7, DistanceFormatter.formatDistance(distance), headingTo, listener, false, showExtras, showDistance);
                        break;
                    case NONE:
                        bindReportView(holder, activity, item, 0, DistanceFormatter.formatDistance(distance), headingTo, listener, false, showExtras, showDistance);
                        break;
                    case POLYGON:
                        bindReportView(holder, activity, item, -1, DistanceFormatter.formatDistance(distance), headingTo, listener, false, showExtras, showDistance);
                        break;
                    case EDITABLE:
                        bindReportView(holder, activity, item, 1, DistanceFormatter.formatDistance(distance), headingTo, listener, allowEdit, showExtras, showDistance);
                        break;
                    case NORMAL:
                        bindReportView(holder, activity, item, compact ? 5 : 2, DistanceFormatter.formatDistance(distance), headingTo, listener, allowEdit, showExtras, showDistance);
                        break;
                    case TRACK:
                        bindReportView(holder, activity, item, 3, DistanceFormatter.formatDistance(distance), headingTo, listener, allowEdit, showExtras, showDistance);
                        break;
                    case TRACK2:
                        bindReportView(holder, activity, item, 8, DistanceFormatter.formatDistance(distance), headingTo, listener, allowEdit, showExtras, showDistance);
                        break;
                    case OVERLAY:
                        bindReportView(holder, activity, item, 6, DistanceFormatter.formatDistance(distance), headingTo, listener, allowEdit, showExtras, showDistance);
                        break;
                    // Any other type skips binding, so a recycled holder keeps the previous item's
                    // card content; only the expand toggle below is updated.
                    default:
                        break;
                }
            }
            // Polygons and overlays have no expandable section, so both the section and its toggle
            // are hidden.
            if (item.type == MapOverlayItem.ItemType.POLYGON || item.type == MapOverlayItem.ItemType.OVERLAY) {
                holder.expandableLayout.setVisibility(View.GONE);
                holder.moreToggle.setVisibility(View.GONE);
            } else {
                holder.moreToggle.setVisibility(View.VISIBLE);
                // The lambda captures this bind's position; a recycled holder gets a fresh
                // listener on its next bind, so the flag written belongs to the row currently
                // shown.
                holder.moreToggle.setOnClickListener(view -> {
                    // Opening writes false and closing writes true, matching the collapsed meaning
                    // of expandedStates, so the state survives scrolling the row away and back.
                    if (holder.expandableLayout.getVisibility() == View.GONE) {
                        holder.expandableLayout.setVisibility(View.VISIBLE);
                        holder.moreToggle.setText(R.string.less);
                        expandedStates[position] = false;
                    } else {
                        holder.expandableLayout.setVisibility(View.GONE);
                        holder.moreToggle.setText(R.string.more);
                        expandedStates[position] = true;
                    }
                });
                // Restores the stored state on each bind, because a recycled holder may still show
                // another row's expansion.
                if (expandedStates[position]) {
                    holder.expandableLayout.setVisibility(View.GONE);
                    holder.moreToggle.setText(R.string.more);
                } else {
                    holder.expandableLayout.setVisibility(View.VISIBLE);
                    holder.moreToggle.setText(R.string.less);
                }
            }
        }
    }

    /**
     * Caches the report layout's views once. Each lookup goes through the LinearLayout with id
     * main, so any layout handed to it must contain that view with all these ids inside it.
     */
    public static class WaypointViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout root;
        public final TextView titleText;
        public final TextView descriptionText;
        public final TextView dateText;
        public final TextView extraText;
        public final TextView timeText;
        public final TextView detailsText;
        public final TextView moreToggle;
        public final LinearLayout extensionsLayout;
        public final LinearLayout buttonBar;
        public final ImageView arrowIcon;
        public final ImageView icon;
        public final TextInputLayout inputLayout;
        public final AmazingSpinner spinner;
        public final Button tiButton;
        public final ViewGroup expandableLayout;
        public final TextView distanceText;

        public WaypointViewHolder( View view) {
            super(view);
            root = view.findViewById(R.id.main);
            titleText = root.findViewById(R.id.widget0_1);
            descriptionText = root.findViewById(R.id.widget0_2);
            dateText = root.findViewById(R.id.widget0_3);
            extraText = root.findViewById(R.id.widget0_3b);
            timeText = root.findViewById(R.id.widget0_4);
            detailsText = root.findViewById(R.id.widget0_5);
            extensionsLayout = root.findViewById(R.id.Ll_extensions);
            buttonBar = root.findViewById(R.id.Ll_botonera);
            arrowIcon = root.findViewById(R.id.arrow);
            icon = root.findViewById(R.id.icon);
            expandableLayout = root.findViewById(R.id.main_l);
            moreToggle = root.findViewById(R.id.more);
            distanceText = root.findViewById(R.id.wg_dist_c);
            inputLayout = root.findViewById(R.id.ti);
            spinner = root.findViewById(R.id.sp);
            tiButton = root.findViewById(R.id.ti_b);
        }
    }

    /**
     * Three parallel lists describing spinner entries: index i of buttonIds, buttonLabels and
     * buttonIcons belongs to the same action, and showButtonSpinner relies on that alignment to
     * map a picked position back to an id.
     */
    public static class ButtonConfig {
        public List<Integer> buttonIds = new ArrayList<>();
        public List<Integer> buttonLabels = new ArrayList<>();
        public List<Integer> buttonIcons = new ArrayList<>();

        /**
         * Removes each given id at its first position from all three lists at once, keeping them
         * aligned; ids not present are ignored. index is an int, so remove(int) deletes by
         * position, not by value. Example: ids [ButtonImport, ButtonShowMap] with
         * removeButtons(ButtonShowMap) finds index 1 and drops entry 1 of each list, leaving one
         * entry.
         */
        public void removeButtons(int... idsToRemove) {
            for (int idToRemove : idsToRemove) {
                int index = buttonIds.indexOf(idToRemove);
                if (index >= 0) {
                    buttonIds.remove(index);
                    buttonIcons.remove(index);
                    buttonLabels.remove(index);
                }
            }
        }
    }

    /**
     * Builds a standalone card outside the list; a null listener forces action type 0, hiding the
     * buttons. itemName fills the distance slot, so a non-empty value is shown in the details text
     * after the from_map_cur label. The arrow is never shown here, because showArrow is passed as
     * false.
     */
    public static View createReportView(final Activity activity, final MapOverlayItem item, int actionType, String itemName, double headingTo, final View.OnClickListener listener) {
        final LinearLayout view = (LinearLayout) View.inflate(activity, R.layout.informe_wpt_track, null);
        fillReportView(new WaypointViewHolder(view), activity, item, listener == null ? 0 : actionType, itemName, headingTo, listener, false, false, false);
        // Returns the inflated root with all its views filled.
        return view;
    }

    public static void bindReportView(WaypointViewHolder holder, Activity activity, MapOverlayItem item, int actionType, String distance, double heading, View.OnClickListener listener, boolean showArrow, boolean showExtras, boolean readOnly) {
        // Thin entry point for the adapter that behaves exactly as fillReportView.
        fillReportView(holder, activity, item, actionType, distance, heading, listener, showArrow, showExtras, readOnly);
    }

    /**
     * setupButtons runs first, so any title, description, extensions or arrow state a per-type
     * setup writes is replaced by the generic values below. Only what those setups do to other
     * views remains, such as hiding the expandable layout or the altitude row.
     */
    public static void fillReportView(WaypointViewHolder holder, Activity activity, MapOverlayItem item, int actionType, String distance, double heading, View.OnClickListener listener, boolean showArrow, boolean showExtras, boolean readOnly) {
        setupButtons(activity, actionType, holder, item, listener, showExtras, readOnly);
        // The extension list is rebuilt only when the item has media items; otherwise the layout
        // is hidden so a recycled holder does not show the previous item's entries.
        if (!item.getItems().isEmpty()) {
            fillExtensions(activity, holder.extensionsLayout, item);
        } else {
            holder.extensionsLayout.setVisibility(View.GONE);
        }
        // The description is assembled as HTML and parsed once further down; the item's own
        // description comes first, followed by type-specific markup.
        StringBuilder sb = new StringBuilder();
        sb.append(item.getDescription());
        sb.append("\n");
        // MapInfo items get a fixed title and their own HTML appended. GeocachePoi items put the
        // cache id on a second title line and add a link only for URLs starting with "http". All
        // others show "title\n(type name)", or just the type name when the title is empty.
        if (item instanceof MapInfo) {
            MapInfo mapInfo = (MapInfo) item;
            holder.titleText.setText(Aplicacion.instance.getString(R.string.osm_node));
            sb.append(mapInfo.toHtml());
        } else if (item instanceof GeocachePoi) {
            holder.titleText.setText(String.format("%s%s", item.getTitle(), ((GeocachePoi) item).getCacheId() != null ? String.format("\nid=%s",  ((GeocachePoi) item).getCacheId()) : ""));
            if (((GeocachePoi) item).getHeader() != null) {
                sb.append(((GeocachePoi) item).getHeader());
                sb.append(":\n");
            }
            if (((GeocachePoi) item).getUrl() != null && ((GeocachePoi) item).getUrl().startsWith("http")) {
                sb.append("<a href=\"");
                sb.append(((GeocachePoi) item).getUrl());
                sb.append("\">Geocaching.com</a>");
            }
        } else {
            holder.titleText.setText(!item.getTitle().isEmpty() ? String.format("%s\n(%s)", item.getTitle(), item.getTypeName()) : item.getTypeName());
        }
        // A missing bitmap triggers one refresh; if it is still null the icon is made INVISIBLE
        // rather than GONE, so the card keeps its layout space.
        if (item.bitmap == null) {
            item.refresh(true);
        }
        if (item.bitmap != null) {
            holder.icon.setImageDrawable(new BitmapDrawable(activity.getResources(), item.bitmap));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // Flag 0 is Html.FROM_HTML_MODE_LEGACY. fixUrlSpans casts its input to Spannable, and the
        // Html.fromHtml result is what every caller hands it.
        holder.descriptionText.setText(fixUrlSpans(Html.fromHtml(sb.toString(), 0)));
        holder.descriptionText.setMovementMethod(LinkMovement.getInstance());
        // Element 2 of the formatted coordinate array is shown, using the configured coordinate
        // format and the current map source.
        holder.dateText.setText(CoordinateFormatter.formatCoordinates(item.latitude, item.longitude, Aplicacion.instance.config.coordinateFormat, MapSource.current(), null)[2]);
        holder.extraText.setText(DistanceFormatter.formatAltitude(item.altitude));
        // The whole date row widget0_4BB is shown only when the item has a date, and hidden
        // otherwise so a recycled card drops an old date.
        if (item.date != null) {
            holder.timeText.setText(DateFormat.getDateTimeInstance().format(item.date));
            holder.root.findViewById(R.id.widget0_4BB).setVisibility(View.VISIBLE);
        } else {
            holder.root.findViewById(R.id.widget0_4BB).setVisibility(View.GONE);
        }
        // Collects up to five labelled lines: distance from the map point when given, distance
        // from the visible GPS location, and three track distances when the item has a style. The
        // last line has no trailing newline.
        StringBuilder details = new StringBuilder();
        // A null or empty distance hides distanceText and omits the first details line.
        if (distance == null || distance.isEmpty()) {
            holder.distanceText.setVisibility(View.GONE);
        } else {
            details.append(Aplicacion.instance.getString(R.string.from_map_cur));
            details.append(" ");
            details.append(distance);
            details.append("\n");
        }
        if (Aplicacion.instance.config.gpsEnabled) {
            // This GPS distance uses TrackLogger's visible location, independent of the location
            // given to the adapter, and needs both GPS enabled and a non-null location.
            Location loc = TrackLogger.getInstance().getVisibleLocation();
            if (loc != null) {
                double f = GeoUtils.distance(item.latitude, item.longitude, loc.getLatitude(), loc.getLongitude());
                details.append(Aplicacion.instance.getString(R.string.from_gps));
                details.append(" ");
                details.append(DistanceFormatter.formatDistance(f));
                details.append("\n");
            }
        }
        if (item.style != null) {
            details.append(Aplicacion.instance.getString(R.string.from_init));
            details.append(" ");
            details.append(DistanceFormatter.formatDistance(item.style.distanceFromStart));
            details.append("\n");
            details.append(Aplicacion.instance.getString(R.string.to_next));
            details.append(" ");
            details.append(DistanceFormatter.formatDistance(item.style.distanceToNext));
            details.append("\n");
            details.append(Aplicacion.instance.getString(R.string.to_end));
            details.append(" ");
            details.append(DistanceFormatter.formatDistance(item.style.distanceToEnd));
        }
        holder.detailsText.setText(details.toString());
        // The arrow stays INVISIBLE unless showArrow is set and the heading is a number; the early
        // return skips the rotation setup.
        if (!showArrow || Double.isNaN(heading)) {
            holder.arrowIcon.setVisibility(View.INVISIBLE);
            return;
        }
        holder.arrowIcon.setVisibility(View.VISIBLE);
        // Rotation pivots 12 density-scaled pixels from the arrow's top-left on both axes; with
        // density 2.0 the pivot is (24, 24). setRotation takes degrees, clockwise.
        int pivot = (int) (Aplicacion.instance.config.density * 12.0f);
        holder.arrowIcon.setPivotX(pivot);
        holder.arrowIcon.setPivotY(pivot);
        holder.arrowIcon.setRotation((float) heading);
    }



    /**
     * Walks the tree depth first. Nested ViewGroups are only descended, while each Button or
     * ImageButton leaf gets the listener and obj as its tag, so the listener can read the item
     * from the clicked view. Subclasses of Button such as CheckBox match too; ImageButton needs
     * its own check because it does not extend Button.
     */
    public static void setChildrenClickListener(ViewGroup viewGroup, View.OnClickListener listener, Object obj) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            if (childAt instanceof ViewGroup) {
                setChildrenClickListener((ViewGroup) childAt, listener, obj);
            } else if (childAt instanceof Button || childAt instanceof ImageButton) {
                childAt.setOnClickListener(listener);
                childAt.setTag(obj);
            }
        }
    }


    // Links without a scheme become web links when they look like one, else file links
    public static Spanned fixUrlSpans(Spanned spanned) {
        int length = spanned.length();
        // getSpans returns an array, so removing and adding spans inside the loop does not affect
        // the iteration; spans that are not URLSpan are left alone.
        for (Object obj : spanned.getSpans(0, length, Object.class)) {
            int spanStart = spanned.getSpanStart(obj);
            int spanEnd = spanned.getSpanEnd(obj);
            int spanFlags = spanned.getSpanFlags(obj);
            if (obj instanceof URLSpan) {
                URLSpan urlSpan = (URLSpan) obj;
                if (!urlSpan.getURL().startsWith("http")) {
                    urlSpan = Patterns.WEB_URL.matcher(urlSpan.getURL()).matches() ? new URLSpan("http://" + urlSpan.getURL()) : new URLSpan("file:///" + urlSpan.getURL());
                }
                ((Spannable) spanned).removeSpan(obj);
                ((Spannable) spanned).setSpan(urlSpan, spanStart, spanEnd, spanFlags);
            }
        }
        // The same object is returned, now carrying the rewritten spans.
        return spanned;
    }


    /**
     * Everything this method may hide is first made visible again, because holders are recycled
     * and an earlier bind of type 0 or 3 may have hidden the spinner, button bar or altitude row.
     * The tiButton opens the spinner's drop-down.
     */
    public static void setupButtons(Activity activity, int actionType, WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean showExtras, boolean readOnly) {
        holder.tiButton.setOnClickListener(view ->  showSpinnerDropDown(holder, view));
        holder.tiButton.setVisibility(View.VISIBLE);
        holder.inputLayout.setVisibility(View.VISIBLE);
        holder.buttonBar.setVisibility(View.VISIBLE);
        holder.root.findViewById(R.id.widget0_3bb).setVisibility(View.VISIBLE);
        holder.extraText.setVisibility(View.VISIBLE);
        // The action type selects which set of buttons the report offers
        switch (actionType) {
            case -1:
                setupDefaultButtons(activity, holder, item, listener, readOnly);
                break;
            case 0:
                hideButtons(holder);
                break;
            case 1:
                setupRouteButtons(activity, holder, item, listener, readOnly);
                break;
            // Types 2 and 5 share a builder that reads actionType to trim the compact variant.
            case 2:
            case 5:
                setupWaypointExtraButtons(activity, actionType, holder, item, listener, readOnly);
                break;
            case 3:
                setupWaypointButtons(activity, holder, item, listener, readOnly);
                break;
            case 6:
                setupOverlayButtons(activity, holder, item, listener);
                break;
            case 7:
            case 9:
                setupImportButtons(activity, actionType, holder, item, listener);
                break;
            case 8:
                setupTrackButtons(activity, holder, item, listener, readOnly);
                break;
            case 37:
                setupWhatsappButtons(activity, holder, item, listener);
                break;
            // bindItem never passes 44.
            case 44:
                setupEditButtons(activity, holder, item, listener);
                break;
            // Any other value changes no button content, leaving what the holder's bar and spinner
            // held from an earlier bind.
            default:
                break;
        }
    }

    public static void showSpinnerDropDown(WaypointViewHolder holder,View view) {
        holder.spinner.showDropDown();
    }

    /**
     * Clears the bar's inflated children and hides it together with the spinner's layout and its
     * button; the spinner itself is not touched.
     */
    public static void hideButtons(WaypointViewHolder holder) {
        holder.tiButton.setVisibility(View.GONE);
        holder.inputLayout.setVisibility(View.GONE);
        holder.buttonBar.removeAllViews();
        holder.buttonBar.setVisibility(View.GONE);
    }

    /**
     * Offers import and show-map entries; show-map is kept only for action type 9, so OSM_NODE
     * items (type 7) get the import entry alone. Both entries use 0 as icon.
     */
    public static void setupImportButtons(Activity activity, int actionType,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener) {
        holder.buttonBar.removeAllViews();
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.addAll(List.of(R.id.ButtonImport, R.id.ButtonShowMap));
        buttonConfig.buttonLabels.addAll(List.of(R.string.h_import_to_db, R.string.showmap));
        buttonConfig.buttonIcons.addAll(List.of(0, 0));
        if (actionType != 9) {
            buttonConfig.removeButtons(R.id.ButtonShowMap);
        }
        showButtonSpinner(activity, item, listener,holder.spinner,holder.inputLayout, buttonConfig);
    }

    /**
     * Inflates the overlay controls into the emptied button bar; passing the bar as root attaches
     * them and returns the bar, which is then searched for the slider, label and check box. The
     * item must be a HiddenPoi.
     */
    public static void setupOverlayButtons(final Activity activity,final WaypointViewHolder holder, final MapOverlayItem item, View.OnClickListener listener) {
        holder.buttonBar.removeAllViews();
        View inflate = View.inflate(activity, R.layout.botones_overlay, holder.buttonBar);
        SeekBar seekBar = inflate.findViewById(R.id.slider);
        int color = activity.getResources().getColor(R.color.gray_r);
        seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        final TextView tv = inflate.findViewById(R.id.tv);
        // The 0 to 255 alpha is shown as a 0 to 100 value by integer division: alpha 128 gives
        // 12800 / 255 = 50.
        int val = ((HiddenPoi) item).getAlpha() * 100 / 255;
        seekBar.setProgress(val);
        tv.setText(String.format(Aplicacion.systemLocale, "%d/100", val));
        // The listener is attached after setProgress, so setting the starting value does not write
        // a rounded alpha back into the item.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Each change updates the label and scales back to 0 to 255 by integer division:
                // 50 becomes 12750 / 100 = 127, so a round trip from 128 ends at 127.
                tv.setText(String.format(Aplicacion.systemLocale, "%d/100", progress));
                ((HiddenPoi) item).setAlpha((progress * 255) / 100);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The slider is disabled while the overlay is in multi mode; toggleMultiCheck keeps it in
        // step.
        seekBar.setEnabled(!((HiddenPoi) item).isMulti());
        CheckBox checkBox = inflate.findViewById(R.id.cb_multi);
        checkBox.setChecked(((HiddenPoi) item).isMulti());
        checkBox.setOnClickListener(view -> toggleMultiCheck(seekBar, item, view));

        // Delete is the only spinner entry for overlays.
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.add(Integer.valueOf(R.id.ButtonDelete));
        buttonConfig.buttonLabels.add(Integer.valueOf(R.string.delete_map));
        buttonConfig.buttonIcons.add(Integer.valueOf(R.drawable.botones_papelera));
        showButtonSpinner(activity, item, listener, holder.spinner,holder.inputLayout, buttonConfig);
        // The title, description, extensions and arrow set from here on are overwritten by
        // fillReportView once setupButtons returns; the hidden expandable layout stays hidden.
        holder.expandableLayout.setVisibility(View.GONE);
        holder.extensionsLayout.setVisibility(View.GONE);
        String title = item.getTitle();
        holder.titleText.setText(title.isEmpty() ? activity.getString(R.string.ground_overlay) : title);
        holder.descriptionText.setText(fixUrlSpans(Html.fromHtml(item.getDescription(), 0)));
        holder.descriptionText.setMovementMethod(LinkMovement.getInstance());
        holder.arrowIcon.setVisibility(View.INVISIBLE);
    }

    /**
     * Reads the old multi flag before flipping it: old true enables the slider and sets multi
     * false, old false disables it and sets multi true. Swapping the two lines would invert the
     * slider's state; the check box's own checked state is never read.
     */
    public static void toggleMultiCheck(SeekBar seekBar,MapOverlayItem item,View view) {
        seekBar.setEnabled(((HiddenPoi) item).isMulti());
        ((HiddenPoi) item).setMulti(!((HiddenPoi) item).isMulti());
    }

    /**
     * Used by bindItem for POLYGON items. If the item's group is the track being recorded
     * (compared by identity) or a route loaded in RouteTracker, it gets follow and waypoint
     * entries plus the segment buttons; any other group gets eight fixed entries. readOnly skips
     * the spinner setup entirely.
     */
    public static void setupDefaultButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean readOnly) {
        holder.buttonBar.removeAllViews();
        if (!readOnly) {
            ButtonConfig buttonConfig = new ButtonConfig();
            boolean isCurrentTrack = TrackLogger.getInstance().getCurrentTrack() == item.group;
            boolean isLoadedRoute = !isCurrentTrack && RouteTracker.getInstance().containsRoute(item.group);
            // Ten entries. ButtonState and ButtonPend are not among them, so for the recording
            // track removeButtons drops only ButtonEditFast; a loaded route loses it only while
            // route following is on and it is the current route. Example: the recording track with
            // markers ends with nine entries.
            if (isCurrentTrack || isLoadedRoute) {
                buttonConfig.buttonIds.addAll(List.of(R.id.ButtonDelete, R.id.ButtonShareTrack, R.id.ButtonExport, R.id.ButtonStats, R.id.ButtonGE, R.id.ButtonActiva, R.id.ButtonWpts, R.id.ButtonEdit2, R.id.ButtonEditFast, R.id.ButtonMapCreator));
                buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.share_track, R.string.export_file, R.string.route_stats, R.string.open_ge2, R.string.qa_rut_foll, R.string.waypoints, R.string.extend_edit, R.string.fast_edit, R.string.down_map_route));
                buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_share, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_stats2, R.drawable.earth3, R.drawable.botones_seguir, R.drawable.botones_bar_wpt, R.drawable.botones_edit, R.drawable.botones_edit_fast, R.drawable.botones_mapas_popup));
                if (isCurrentTrack) {
                    buttonConfig.removeButtons(R.id.ButtonState, R.id.ButtonPend, R.id.ButtonEditFast);
                } else if (Aplicacion.instance.config.routeFollowing && item.group == RouteTracker.getInstance().getCurrentRoute()) {
                    buttonConfig.removeButtons(R.id.ButtonEditFast);
                }
                // A group without markers loses the waypoints entry.
                if (item.group.getMarkers().isEmpty()) {
                    buttonConfig.removeButtons(R.id.ButtonWpts);
                }
                // The segment buttons are inflated into the button bar, and each one is wired to
                // the listener with the item as tag.
                ViewGroup segmentButtons = (ViewGroup) View.inflate(activity, R.layout.botones_segm, holder.buttonBar);
                setChildrenClickListener(segmentButtons, listener, item);
            } else {
                buttonConfig.buttonIds.addAll(List.of(R.id.ButtonDelete, R.id.ButtonShareTrack, R.id.ButtonExport, R.id.ButtonStats, R.id.ButtonGE, R.id.ButtonEdit2, R.id.ButtonEditFast, R.id.ButtonMapCreator));
                buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.share_track, R.string.export_file, R.string.route_stats, R.string.open_ge2, R.string.extend_edit, R.string.fast_edit, R.string.down_map_route));
                buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_share, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_stats2, R.drawable.earth3, R.drawable.botones_edit, R.drawable.botones_edit_fast, R.drawable.botones_mapas_popup));
            }
            showButtonSpinner(activity, item, listener,holder.spinner,holder.inputLayout, buttonConfig);
        }
        // As in the overlay setup, fillReportView replaces the title, description, extensions and
        // arrow written from here on once setupButtons returns.
        holder.expandableLayout.setVisibility(View.GONE);
        holder.titleText.setText(item.getTitle());
        holder.descriptionText.setText(fixUrlSpans(Html.fromHtml(item.getDescription(), 0)));
        holder.descriptionText.setMovementMethod(LinkMovement.getInstance());
        holder.arrowIcon.setVisibility(View.INVISIBLE);
        if (!item.getItems().isEmpty()) {
            fillExtensions(activity, holder.extensionsLayout, item);
        } else {
            holder.extensionsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Used for TRACK items: hides the altitude row and its container, then, unless readOnly,
     * offers twelve entries; the edit entry is dropped when trackId is negative, leaving eleven.
     */
    public static void setupWaypointButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean readOnly) {
        holder.root.findViewById(R.id.widget0_3bb).setVisibility(View.GONE);
        holder.extraText.setVisibility(View.GONE);
        holder.buttonBar.removeAllViews();
        if (!readOnly) {
            ButtonConfig buttonConfig = new ButtonConfig();
            buttonConfig.buttonIds.addAll(List.of(R.id.ButtonDelete, R.id.ButtonIrA, R.id.ButtonShare, R.id.ButtonExportWaypoint, R.id.ButtonStats, R.id.ButtonGE, R.id.ButtonActiva, R.id.ButtonIrAGoogleNav, R.id.ButtonNavto, R.id.ButtonEdit2, R.id.ButtonEdit, R.id.ButtonMapCreator));
            buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.qa_move_map, R.string.share_track, R.string.export_file, R.string.route_stats, R.string.open_ge2, R.string.qa_rut_foll, R.string.open_nav, R.string.nav_to, R.string.extend_edit, R.string.edit, R.string.down_map_route));
            buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_mover_a, R.drawable.botones_share, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_stats2, R.drawable.earth3, R.drawable.botones_seguir, R.drawable.botones_navigator, R.drawable.botones_wpt_nav, R.drawable.botones_edit, R.drawable.botones_wpt_edit, R.drawable.botones_mapas_popup));
            if (item.trackId < 0) {
                buttonConfig.removeButtons(R.id.ButtonEdit);
            }
            showButtonSpinner(activity, item, listener, holder.spinner, holder.inputLayout, buttonConfig);
        }    
    }

    /**
     * Six fixed entries; bindItem never selects this set.
     */
    public static void setupEditButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener) {
        holder.buttonBar.removeAllViews();
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.addAll(List.of(R.id.bt_del, R.id.bt_map, R.id.bt_down, R.id.bt_stats, R.id.bt_save, R.id.bt_edit));
        buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.err_map, R.string.download, R.string.route_stats, R.string.export_file, R.string.edit));
        buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_nuevo_aqui, R.drawable.botones_down, R.drawable.botones_stats2, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_edit));
        showButtonSpinner(activity, item, listener, holder.spinner, holder.inputLayout, buttonConfig);
    }

    /**
     * A single WhatsApp entry, chosen by bindItem for SARTEAM items.
     */
    public static void setupWhatsappButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener) {
        holder.buttonBar.removeAllViews();
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.add(Integer.valueOf(R.id.ButtonWhatsapp));
        buttonConfig.buttonLabels.add(Integer.valueOf(R.string.whatsapp));
        buttonConfig.buttonIcons.add(Integer.valueOf(R.drawable.botones_whatsapp));
        showButtonSpinner(activity, item, listener, holder.spinner, holder.inputLayout, buttonConfig);
    }

    /**
     * For TRACK2 items: five entries, or no spinner setup at all when readOnly.
     */
    public static void setupTrackButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean readOnly) {
        holder.buttonBar.removeAllViews();
        if (!readOnly) {
            ButtonConfig buttonConfig = new ButtonConfig();
            buttonConfig.buttonIds.addAll(List.of(R.id.ButtonStats, R.id.ButtonLoadTrack, R.id.ButtonEdit2, R.id.ButtonMapCreator, R.id.ButtonGE));
            buttonConfig.buttonLabels.addAll(List.of(R.string.route_stats, R.string.load_to_follow, R.string.extend_edit, R.string.down_map_route, R.string.open_ge2));
            buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_stats2, R.drawable.botones_seguir, R.drawable.botones_edit, R.drawable.botones_mapas_popup, R.drawable.earth3));
            showButtonSpinner(activity, item, listener, holder.spinner, holder.inputLayout, buttonConfig);
        }
    }

    /**
     * Starts from eleven entries and trims them. zoomLevel 2 removes ButtonNavto and is also the
     * only case that keeps ButtonGeocache, so at most one of the two survives. Example: action
     * type 2, not readOnly, zoomLevel 2, geocaching enabled, trackId 0, route following off:
     * ButtonDist, ButtonNavto and ButtonAddMap go, leaving eight entries.
     */
    public static void setupWaypointExtraButtons(Activity activity,int actionType, WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean readOnly) {
        holder.buttonBar.removeAllViews();
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.addAll(List.of(R.id.ButtonDelete, R.id.ButtonIrA, R.id.ButtonShare, R.id.ButtonExportWaypoint, R.id.ButtonIrAGoogleNav, R.id.ButtonNavto, R.id.ButtonEdit, R.id.ButtonGeocache, R.id.ButtonDist, R.id.ButtonAddMap, R.id.ButtonHidde));
        buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.qa_move_map, R.string.share_track, R.string.export_file, R.string.open_nav, R.string.nav_to, R.string.edit_wpt_prop, R.string.geocache_it, R.string.dist_to, R.string.add_to_route, R.string.hide_show));
        buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_mover_a, R.drawable.botones_share, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_navigator, R.drawable.botones_wpt_nav, R.drawable.botones_edit, R.drawable.botones_geocaches, R.drawable.botones_measure_track, R.drawable.botones_add_wpt, R.drawable.botones_hide_wpt));
        // The distance entry needs route following on, a visible location, and the waypoint
        // contained in RouteTracker.
        if (!Aplicacion.instance.config.routeFollowing || TrackLogger.getInstance().getVisibleLocation() == null || !RouteTracker.getInstance().containsWaypoint(item)) {
            buttonConfig.removeButtons(R.id.ButtonDist);
        }
        if (item.trackId < 0) {
            buttonConfig.removeButtons(R.id.ButtonEdit);
        }
        if (item.zoomLevel == 2) {
            buttonConfig.removeButtons(R.id.ButtonNavto);
        }
        if (Aplicacion.instance.config.geocachingDisabled || item.zoomLevel != 2) {
            buttonConfig.removeButtons(R.id.ButtonGeocache);
        }
        // readOnly takes precedence over action type 5; the compact variant (5) drops hide, edit,
        // delete and add-to-route, while the normal variant drops only add-to-route.
        if (readOnly) {
            buttonConfig.removeButtons(R.id.ButtonHidde, R.id.ButtonNavto, R.id.ButtonGeocache, R.id.ButtonAddMap, R.id.ButtonDist);
        } else if (actionType == 5) {
            buttonConfig.removeButtons(R.id.ButtonHidde, R.id.ButtonEdit, R.id.ButtonDelete, R.id.ButtonAddMap);
        } else {
            buttonConfig.removeButtons(R.id.ButtonAddMap);
        }
        showButtonSpinner(activity, item, listener,holder.spinner,holder.inputLayout, buttonConfig);
    }

    /**
     * For EDITABLE items: nine entries, with no distance or add-to-route actions. readOnly drops
     * only ButtonNavto and ButtonGeocache, so delete, edit and hide stay; zoomLevel chooses
     * between Navto and Geocache as in setupWaypointExtraButtons.
     */
    public static void setupRouteButtons(Activity activity,WaypointViewHolder holder, MapOverlayItem item, View.OnClickListener listener, boolean readOnly) {
        holder.buttonBar.removeAllViews();
        ButtonConfig buttonConfig = new ButtonConfig();
        buttonConfig.buttonIds.addAll(List.of(R.id.ButtonDelete, R.id.ButtonIrA, R.id.ButtonShare, R.id.ButtonExportWaypoint, R.id.ButtonIrAGoogleNav, R.id.ButtonNavto, R.id.ButtonEdit, R.id.ButtonGeocache, R.id.ButtonHidde));
        buttonConfig.buttonLabels.addAll(List.of(R.string.delete_map, R.string.qa_move_map, R.string.share_track, R.string.export_file, R.string.open_nav, R.string.nav_to, R.string.edit_wpt_prop, R.string.geocache_it, R.string.hide_show));
        buttonConfig.buttonIcons.addAll(List.of(R.drawable.botones_papelera, R.drawable.botones_mover_a, R.drawable.botones_share, R.drawable.botones_bar_guardar_xhdpi, R.drawable.botones_navigator, R.drawable.botones_wpt_nav, R.drawable.botones_edit, R.drawable.botones_geocaches, R.drawable.botones_hide_wpt));
        if (readOnly) {
            buttonConfig.removeButtons(R.id.ButtonNavto, R.id.ButtonGeocache);
        }
        if (item.zoomLevel == 2) {
            buttonConfig.removeButtons(R.id.ButtonNavto);
        }
        if (Aplicacion.instance.config.geocachingDisabled || item.zoomLevel != 2) {
            buttonConfig.removeButtons(R.id.ButtonGeocache);
        }
        showButtonSpinner(activity, item, listener, holder.spinner, holder.inputLayout, buttonConfig);
    }

    /**
     * Rebuilds the media list from scratch on each call so recycled holders do not keep old rows.
     * Each row is tagged with its MediaItem, which dispatchTagClick reads back on tap.
     */
    public static void fillExtensions(final Context context, ViewGroup viewGroup, final MapOverlayItem item) {
        viewGroup.removeAllViews();
        viewGroup.setVisibility(View.VISIBLE);

        for (MediaItem mediaItem : item.getItems()) {
            TextView textView = (TextView) View.inflate(context, R.layout.lista_wpt_ext, null);
            textView.setClickable(true);
            textView.setOnClickListener(view -> {dispatchTagClick(item, context, view);});
            textView.setTag(mediaItem);
            // Names are URL-decoded as UTF-8, so "my%20photo.jpg" shows as "my photo.jpg" and a
            // plus sign becomes a space; a malformed escape throws and the raw name is shown
            // instead.
            try {
                textView.setText(URLDecoder.decode(mediaItem.getName(), "UTF-8"));
            } catch (Exception unused) {
                textView.setText(mediaItem.getName());
            }
            // The media type's icon goes at the start edge, which follows right-to-left layouts.
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(mediaItem.type.iconRes, 0, 0, 0);
            viewGroup.addView(textView);
        }
    }
    /**
     * The view's tag must be the MediaItem set in fillExtensions; loading is handed the owning
     * item and the context.
     */
    public static void dispatchTagClick(MapOverlayItem item, Context context, View view) {
        ((MediaItem) view.getTag()).loadAsync(item, context);
    }

    /**
     * Turns label resource ids into strings and icon ids into an int array, keeping the
     * ButtonConfig order so a picked position indexes buttonIds directly.
     */
    public static void showButtonSpinner(Activity activity,MapOverlayItem item,View.OnClickListener listener,AmazingSpinner spinner,TextInputLayout inputLayout,ButtonConfig buttonConfig) {
        new FormatSpinnerAdapter(spinner, inputLayout,
        buttonConfig.buttonLabels.stream().map(activity::getString)
                .toArray(String[]::new), 
        buttonConfig.buttonIcons.stream().mapToInt(Integer::intValue)
                .toArray(), 0).setOnItemPickedListener(position -> {
            // A pick with no listener does nothing. Otherwise the input layout takes the chosen
            // button's id and the item as tag, so the listener can branch on getId() and read
            // getTag() as it would for a real button. The layout keeps that id afterwards; the
            // holder's field still refers to it, but a lookup by R.id.ti would no longer find it.
            if (listener != null) {
                inputLayout.setId(buttonConfig.buttonIds.get(position));
                inputLayout.setTag(item);
                listener.onClick(inputLayout);
            }
        });
    }

}
