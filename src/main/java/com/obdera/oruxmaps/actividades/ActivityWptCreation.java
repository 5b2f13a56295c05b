/*
 * Runs an Android screen that creates a new waypoint or edits an existing one, and either hands
 * the result back to the caller or saves it. Loading runs on a worker thread, from intent extras
 * for a new point or from the repository by id, and then binds the form on the UI thread. Until
 * that finishes `wpt` is null, so activity results that arrive early are buffered and replayed.
 * Saving copies every form value back into `wpt` and then either returns it through the
 * application extras or persists it on the worker. OSM node upload, refresh and delete all go
 * through `runInBackground`, which refreshes the OSM card when the work ends.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.onegravity.rteditor.RTEditText;
import com.onegravity.rteditor.api.format.RTFormat;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.integracion.StravaPrefs;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import unnamed.WmsLayer;
import unnamed.DateTimePickerDialog;
import unnamed.AlertDialogBuilder;
import unnamed.CustomDialog;
import unnamed.FormatSpinnerAdapter;
import unnamed.DrawableUtils;
import unnamed.WmsPicker;
import unnamed.WptTypeDialog;
import unnamed.TrackRepository;
import unnamed.IconEntry;
import unnamed.GeomagneticModel;
import unnamed.CoordinatesDialog;
import unnamed.ApiConnection;
import unnamed.AppConfig;
import unnamed.EllipsoidBase;
import unnamed.MediaItem;
import unnamed.BaseDialogFragment;
import unnamed.PolylineShape;
import unnamed.VersionedRecord;
import unnamed.LatLonPoint;
import unnamed.TrackDbHelper;
import unnamed.ApiModel;
import unnamed.ElementLists;
import unnamed.CoordinateFormatter;
import unnamed.Node;
import unnamed.NodeRecord;
import unnamed.MessageDialog;
import unnamed.PreferenceStore;
import unnamed.GeocodeTask;
import unnamed.ConfirmDialogs;
import unnamed.DiffResult;
import unnamed.ChoiceDialog2;
import unnamed.MediaNoteEditor;
import unnamed.HtmlConverter;
import unnamed.Track;
import unnamed.ActivityUtils;
import unnamed.GeoUtils;
import unnamed.GeocachePoi;
import unnamed.ThemedContext;
import unnamed.Entity;
import unnamed.RichTextEditors;
import unnamed.ResultHolder;
import unnamed.ShowcaseText;
import unnamed.MapOverlayItem;
import unnamed.MapDataClient;
import unnamed.StringUtils2;
import unnamed.MapInfo;
import unnamed.Overlay;
import unnamed.MapSource;

/**
 * Acts as both the coordinates-dialog listener (`onCoordinatesSet`) and the waypoint-type picker
 * listener (`onTypeSelected`), so both dialogs report straight back into this activity's state.
 */
public class ActivityWptCreation extends MiSherlockFragmentActivity implements CoordinatesDialog.CoordinatesListener, WptTypeDialog.OnTypeSelectedListener {

    /**
     * Waypoint being edited; null until loading completes. Editing may replace it with a
     * `GeocachePoi` or a `MapInfo` wrapper, so other code must read the field again rather than
     * keep an old reference.
     */
    public MapOverlayItem wpt;
    /**
     * Owning track, taken from the application extra in `onCreate` or loaded by the point's
     * `sourceId`. It supplies folder suggestions in `chooseFolder` and the marker count used by
     * `saveWptInBackground`.
     */
    public Track track;
    /**
     * Read from the "notsave" intent extra. When true, saving returns the edited object to the
     * caller instead of writing it to storage.
     */
    public boolean notSave;
    /**
     * Selects which description editor is live: `onCreate` creates only `descrRich` when this is
     * true and only `descrEdit` when it is false, so the other one stays null.
     */
    public boolean richDesc = true;
    public FormatSpinnerAdapter folderSpinner;
    public FormatSpinnerAdapter minZoomSpinner;
    public FormatSpinnerAdapter maxZoomSpinner;
    public EditText nameEdit, descrEdit, cacheIdEdit;
    public TextView folderTreeView, osmIdView, osmVerView, osmChangelogView, osmUpdateView;
    public RTEditText descrRich;
    /**
     * When true, `saveWpt` passes the description through `HtmlConverter` before storing it.
     */
    public boolean descriptionAsHtml;
    public MediaNoteEditor wptController;
    public Button typeButton, coordinatesButton;
    public IconEntry wptType;
    public RecyclerView tagsRecycler;
    public CheckBox foundCheck;
    public DatePicker foundDate;
    public View geosLayout, osmCard;
    public String defaultFolder;
    /**
     * Passed to the media editor when a form result is added as an item; `applyFormResult` uses
     * it.
     */
    public boolean addAsKv;
    /**
     * Master switch for the OSM card. When false, `updateOsmSection` returns before touching any
     * OSM view.
     */
    public boolean showOsm;
    /**
     * Filled with geocoder results on a worker thread and read on the UI thread by option 14 of
     * `openOptions`.
     */
    public List addresses;
    /**
     * -1 means no result is buffered. Together with the next two fields it holds one activity
     * result that arrived while `wpt` was null; a later result overwrites an earlier one.
     */
    public int pendingRequest = -1;
    public int pendingResultCode = -1;
    public Intent pendingIntent;

    /**
     * Serves as the do-nothing negative action of the feature-info confirmation dialog.
     */
    public static void noOp() {
    }

    /**
     * Dispatches option codes. 14 lists geocoded addresses, 15 opens the type picker, 17 offers
     * the current type's form, and 19/21 pick any stored form.
     */
    private void openOptions(int option) {
        switch (option) {
            case 14: {
                // A null address list is treated as empty, so the dialog opens with no entries
                // instead of throwing.
                List list = addresses;
                if (list == null) list = new ArrayList<>(0);
                int items = list.size();
                String[] res = new String[items];

                for (int i = 0; i < items; i++) {
                    res[i] = formatAddress((Address) list.get(i));
                }

                // The lambda captures `res`, so the chosen index maps back to the formatted
                // address, which then pre-fills the search dialog.
                new ChoiceDialog2().show(this, (di, which) -> onAddressSelected(res, di, which), res, getString(R.string.options));
                break;
            }

            case 15:
                WptTypeDialog.show(getSupportFragmentManager(), "wpts", true);
                break;

            case 17:
                MessageDialog dialog = MessageDialog.create(R.string.options, R.string.create_new_form, true);
                dialog.setOnConfirm(() -> openNewForm());
                dialog.show(getSupportFragmentManager(), "creator", true);
                break;

            case 19:
            case 21: {

                // Options 19 and 21 share this list. `openForm` maps 19 to request 989, whose
                // result becomes a media item, and 21 to request 456, whose result is merged into
                // the OSM tags.
                ArrayList<IconEntry> forms = FormManager.getFormsAsWptType();

                // With no stored forms only a toast is shown, and no activity is started.
                if (forms.isEmpty()) {
                    safeToast(R.string.no_forms, 3);
                } else {
                    int size = forms.size();
                    String[] res = new String[size];

                    for (int i = 0; i < size; i++) {
                        res[i] = forms.get(i).name;
                    }

                    new ChoiceDialog2().show(this, (di, which) -> openForm(forms, option, di, which), res, getString(R.string.sel_form));
                }

                break;
            }
        }
    }

    /**
     * These static accessors let the anonymous `GeocodeTask` subclasses and the inner tag adapter
     * reach activity state through an explicit activity reference.
     */
    public static MapOverlayItem getWpt(ActivityWptCreation a) {
        return a.wpt;
    }

    public static List getAddresses(ActivityWptCreation a) {
        return a.addresses;
    }

    /**
     * Runs a two-step guided tour: first the name field, then the extensions section.
     */
    private void showTour() {
        uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence seq = new uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence(this);

        seq.setConfig(ShowcaseText.createConfig(this));

        seq.addSequenceItem(ShowcaseText.createItem(this,
                findViewById(R.id.Et_name), getString(R.string.h_wpt_prop)
        ));
        seq.addSequenceItem(ShowcaseText.createItem(this,
                findViewById(R.id.ll_extensions), getString(R.string.h_wpt_ext)
        ));

        // Each step calls `scrollToSection` with its position, so the section being highlighted is
        // scrolled into view.
        seq.setOnItemShownListener(this::scrollToSection);

        seq.start();

    }

    public static void setAddresses(ActivityWptCreation a, List addresses) {
        a.addresses = addresses;
    }

    /**
     * Must run before any views are built, because `onCreate` uses `richDesc` to decide which
     * description editor to create. The defaults are rich text on and HTML conversion, OSM card
     * and key/value adding all off.
     */
    private void loadPreferences() {
        SharedPreferences settings = PreferenceStore.get(aplicacion.config.placeholder);
        richDesc = settings.getBoolean("rt_desc_in", true);
        descriptionAsHtml = settings.getBoolean("wtp_html", false);
        showOsm = settings.getBoolean("show_osm", false);
        addAsKv = settings.getBoolean("add_as_kv", false);
        // This folder is assigned to every point built by `loadFromIntent`; a stored preference
        // value replaces the formatted fallback.
        defaultFolder = settings.getString("def_wp_fol_val", StringUtils2.formatFolder("--@"));
    }

    public static void openOptionsFrom(ActivityWptCreation a, int option) {
        a.openOptions(option);
    }

    public static void updateOsmSectionFrom(ActivityWptCreation a) {
        a.updateOsmSection();
    }


    /**
     * Preselects the folder whose index matches `wpt.name`, because `saveWpt` stores the chosen
     * folder value in the name field. Request 77 rebuilds the spinner so that newly created
     * folders appear.
     */
    private void setupFolderSpinner() {
        String[] foldersArray = StringUtils2.getFolderNames();
        int wptTagPos = StringUtils2.indexOfFolder(wpt.name);
        folderSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.folder), foldersArray, wptTagPos);
    }

    private void showGeocoderPicker() {
        // The WMS layer the user picks goes to `onMapTap`, which asks that layer for feature info
        // at the waypoint's position.
        WmsPicker.showWmsDialog(this, cr -> onMapTap(cr));
    }

    /**
     * Copies the form into `wpt` in a fixed order: type, geocache fields, title, description,
     * folder, zoom range, media items. It then returns the object or saves it.
     */
    private void saveWpt() {
        // `wpt` is still null if loading has not finished or the id was not found; closing here
        // avoids dereferencing it below.
        if (wpt == null) {
            finish();
            return;
        }

        GeocachePoi gcPoint;

        // `zoomLevel` holds the waypoint type id. When the type has changed, the cached icon is
        // dropped and the bitmap refreshed so the new symbol is drawn.
        if (wpt.zoomLevel != wptType.id) {
            wpt.zoomLevel = wptType.id;

            if (wpt instanceof Overlay) {
                ((Overlay) wpt).cachedIcon = null;
            }

            if (wpt.bitmap != null) {
                wpt.refresh(true);
            }
        }

        // Type id 2 is handled as a geocache. `wpt` is replaced by the geocache object so the
        // remaining steps write to it, and the object is built from the old point when needed.
        if (wpt.zoomLevel == 2) {
            if (wpt instanceof GeocachePoi) {
                gcPoint = (GeocachePoi) wpt;
            } else {
                gcPoint = GeocachePoi.fromWaypoint(wpt);
            }

            wpt = gcPoint;
            String cacheId = cacheIdEdit.getText().toString();
            gcPoint.setCacheId(cacheId);

            if (foundCheck.isChecked()) {
                Calendar calendar = Calendar.getInstance();
                // `clear()` wipes the time fields, so the stored found date is midnight of the
                // chosen day in the default time zone.
                calendar.clear();
                calendar.set(foundDate.getYear(), foundDate.getMonth(), foundDate.getDayOfMonth());
                gcPoint.setFoundDate(calendar.getTime());
            } else {
                gcPoint.setFoundDate(null);
            }
        }

        String nameEditing = nameEdit.getText().toString();
        wpt.setTitle(nameEditing);
        // The rich editor yields HTML and the plain editor yields raw text; both are trimmed
        // before being stored.
        String descriptionEditing = (richDesc ? descrRich.getText(RTFormat.HTML) : descrEdit.getText().toString()).trim();
        wpt.setDescription(descriptionEditing);

        // Applied after `setDescription`, so the converted text replaces what was just stored.
        if (descriptionAsHtml) {
            wpt.setDescription(HtmlConverter.toHtml(wpt.getDescription()));
        }

        // The spinner index reads into the folder values array. That array must stay in the same
        // order as the names array given to `setupFolderSpinner`.
        String selectedFolder = StringUtils2.getFolderValues()[folderSpinner.getSelectedIndex()];
        wpt.setName(selectedFolder);
        wpt.limit = maxZoomSpinner.getSelectedIndex();
        // Keeps the minimum zoom at or below the maximum. For example, a max index of 10 and a min
        // index of 14 store `level` 10.
        wpt.level = Math.min(wpt.limit, minZoomSpinner.getSelectedIndex());
        // The media items are replaced as a whole by the editor's current list.
        wpt.clearItems();
        wpt.addItems(wptController.getItems());

        // The caller gets the object through the application extra "wpt_mod" and its id in the
        // result intent; nothing is written here.
        if (notSave) {
            aplicacion.putExtra("wpt_mod", wpt);
            setResult(RESULT_OK, getIntent().putExtra("wpt_id", wpt.trackId));
            finish();
        } else {
            // The progress dialog stays up until `finishWithResult` dismisses it after the
            // background save.
            displayProgressDialog(getString(R.string.proceso_largo), null, false);
            aplicacion.getWorkerExecutor().submit(() -> saveWptInBackground());
        }
    }

    /**
     * Fills every view from `wpt` once loading completes, running on the UI thread. It depends on
     * `onCreate` having already created the active description editor.
     */
    private void bindViews() {
        if (wpt == null) {
            finish();
            return;
        }

        folderTreeView = findViewById(R.id.Et_folder_tree);

        View pickFolderButton = findViewById(R.id.bt_pick);
        // One listener serves both the pick button and the folder text, so either opens the folder
        // tree.
        View.OnClickListener openFolderPicker = this::chooseFolder;

        pickFolderButton.setOnClickListener(openFolderPicker);
        folderTreeView.setOnClickListener(openFolderPicker);

        folderTreeView.setText(wpt.tag == null ? "" : wpt.tag);
        nameEdit = findViewById(R.id.Et_name);
        typeButton = findViewById(R.id.Sp_TipoWpt);
        osmCard = findViewById(R.id.card_osm);

        //Set rt description
        if (richDesc) {
            // Only the editor chosen in `onCreate` exists, so the branch must follow `richDesc`.
            descrRich.setRichTextEditing(true, wpt.getDescription().trim());
        } else {
            descrEdit.setText(wpt.getDescription().trim());
        }

        // wpt type
        wptType = MapOverlayItem.getTypeTable().findById(wpt.zoomLevel);

        // The OSM conversion and card are used only on API 26 and above. A type-91 point is
        // wrapped as `MapInfo` and its type is locked.
        if (Build.VERSION.SDK_INT >= 26) {
            if (wptType.id == 91) {
                convertToOsm();
                typeButton.setEnabled(false);
            }

            updateOsmSection();
        }

        typeButton.setText(wptType.name);
        coordinatesButton = findViewById(R.id.bt_coordinates);
        String[] allowedZoomLevels = getResources().getStringArray(R.array.zoom_levels);
        // Both zoom spinners use the same level list, preselected with the stored `level` and
        // `limit`.
        minZoomSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_minz), allowedZoomLevels, wpt.level);
        maxZoomSpinner = new FormatSpinnerAdapter((AmazingSpinner) findViewById(R.id.sp_maxz), allowedZoomLevels, wpt.limit);

        // Must come after `coordinatesButton` is assigned just above, because `updateCoordsText`
        // writes into it.
        updateCoordsText();
        geosLayout = findViewById(R.id.ll_geos);
        cacheIdEdit = findViewById(R.id.Et_cache_id);
        foundCheck = findViewById(R.id.Cb_found);
        foundDate = findViewById(R.id.Dp_encontrado);

        // The listener is attached before the `performClick` below, so restoring a found date also
        // reveals the date picker.
        foundCheck.setOnCheckedChangeListener((cb, checked) -> toggleFound(cb, checked));

        // For a geocache the geocache section is shown and the type button disabled, so the point
        // cannot be switched away from type 2 here.
        if (wpt.zoomLevel == 2) {
            geosLayout.setVisibility(View.VISIBLE);
            typeButton.setEnabled(false);

            if (wpt instanceof GeocachePoi) {
                GeocachePoi gcPoint = (GeocachePoi) wpt;

                if (gcPoint.getCacheId() != null && !gcPoint.getCacheId().isEmpty()) {
                    cacheIdEdit.setText(gcPoint.getCacheId());
                }

                if (gcPoint.getFoundDate() != null) {
                    Calendar calendar = new GregorianCalendar();
                    calendar.setTime(gcPoint.getFoundDate());
                    // The picker is set to the stored date with no change listener. `performClick`
                    // then toggles the checkbox, which runs `toggleFound`.
                    foundDate.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
                    foundCheck.performClick();
                }
            }

        }

        nameEdit.setText(wpt.getTitle().trim());

        CompoundButton cbExtensions = findViewById(R.id.Cb_extensions);
        LinearLayout llExtensions = findViewById(R.id.Ll_extensions);
        // The extensions section is shown while the checkbox is checked and hidden otherwise.
        cbExtensions.setOnCheckedChangeListener((cb, collapse) -> setExtensionsVisible(llExtensions, cb, collapse));
        setupFolderSpinner();

        Button timeButton = findViewById(R.id.bt_time);
        // Without a stored date the button keeps the text from the layout.
        if (wpt.date != null) {
            timeButton.setText(DateFormat.getDateTimeInstance().format(wpt.date));
        }

        // wpt content
        wptController.replaceAll(wpt.getItems());
    }

    /**
     * Cancel listener for the progress dialog of `runInBackground`: it forwards cancellation to
     * the running task.
     */
    public static void cancelTask(GeocodeTask task, DialogInterface di) {
        task.cancel();
    }

    /**
     * Despite its name, `collapse` true means the box is checked and the section is shown.
     */
    public static void setExtensionsVisible(LinearLayout llExtensions, CompoundButton cb, boolean collapse) {

        if (collapse) {
            llExtensions.setVisibility(View.VISIBLE);
        } else {
            llExtensions.setVisibility(View.GONE);
        }
    }

    /**
     * Cancel listener for the reverse-geocoding progress dialog.
     */
    public static void cancelGeocode(GeocodeTask task, DialogInterface di) {
        task.cancel();
    }

    /**
     * Opens the tool menu; each of its buttons is routed to `onMenuAction` through the button's
     * view tag.
     */
    private void showMenu(View anchor) {
        TagMenuDialog dialog = new TagMenuDialog();
        dialog.setArguments(new Bundle());
        dialog.show(getSupportFragmentManager(), "tag");
    }

    public final void onAddressSelected(String[] items, DialogInterface dialog, int which) {
        // The chosen address text pre-fills the search dialog, where OK appends it to the
        // description.
        showSearchDialog(items[which]);
    }

    /**
     * Opens the form attached to the current type. Request 989 makes the filled form a new media
     * item.
     */
    public final void openNewForm() {
        Intent intent = new Intent(this, ActivityForm.class);
        intent.putExtra("form", wptType.getForm());
        intent.putExtra("test", false);
        intent.putExtra("title", wptType.name);
        startActivityForResult(intent, 989);
    }

    public final void openForm(ArrayList<IconEntry> forms, int option, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, ActivityForm.class);
        IconEntry form = forms.get(which);
        intent.putExtra("form", form.getForm());
        intent.putExtra("test", false);
        intent.putExtra("title", form.name);
        // Option 19 leads to 989 (media item) and any other option, in practice 21, leads to 456
        // (OSM tags). `onActivityResult` sends both to `applyFormResult`.
        startActivityForResult(intent, option == 19 ? 989 : 456);
    }

    /**
     * Appends a link labelled GetFeatureInfo to the description, separated by a line break when
     * text is already present. For example, "abc" plus url u becomes "abc<br />\n<a href=\"u\"
     * >GetFeatureInfo</a>\n".
     */
    public final void appendFeatureInfo(String url) {
        StringBuilder builder = new StringBuilder(richDesc ? descrRich.getText(RTFormat.HTML) : descrEdit.getText().toString());

        if (builder.length() > 0) {
            builder.append("<br />\n");
        }

        builder.append("<a href=\"");
        builder.append(url);
        builder.append("\" >");
        builder.append("GetFeatureInfo</a>\n");

        if (richDesc) {
            descrRich.setRichTextEditing(true, builder.toString());
        } else {
            descrEdit.setText(builder.toString());
        }
    }

    /**
     * Called from the WMS feature-info callback, possibly after the screen has started closing;
     * the `isFinishing` check stops a dialog from opening then.
     */
    public final void showFeatureInfo(String info, String url) {
        if (isFinishing()) {
            return;
        }

        ConfirmDialogs.show(this, () -> appendFeatureInfo(url), null, info, getString(R.string.cancel), () -> noOp());
    }

    /**
     * Accepts only finite values within longitude -180..180 and latitude -90..90; anything else is
     * ignored with no message. An altitude of `Double.MAX_VALUE` or more leaves the stored
     * altitude unchanged. For example, (40.4, -3.7, MAX_VALUE) moves the point and keeps its
     * height.
     */
    @Override
    public void onCoordinatesSet(double[] coords, CoordinatesDialog dialog) {
        if (!Double.isNaN(coords[0]) && !Double.isNaN(coords[1])) {
            double longitude = coords[1];

            if (!(longitude < -180.0) && !(longitude > 180.0)) {
                double latitude = coords[0];

                if (!(latitude < -90.0) && !(latitude > 90.0)) {
                    wpt.latitude = latitude;
                    wpt.longitude = longitude;
                    double altitude = coords[2];

                    if (altitude < Double.MAX_VALUE) {
                        wpt.altitude = (float) altitude;
                    }

                    updateCoordsText();
                }
            }
        }
    }

    /**
     * Tour positions 1 and 2 scroll down by the height of their section; every other position
     * scrolls back to the top.
     */
    public final void scrollToSection(MaterialShowcaseView view, int position) {
        ScrollView scrollView = findViewById(R.id.sv);
        Rect rect = new Rect();
        View section;

        if (position == 1) {
            section = findViewById(R.id.ll_prop);
        } else if (position == 2) {
            section = findViewById(R.id.ll_extensions);
        } else {
            section = null;
        }

        if (section == null) {
            scrollView.scrollTo(0, 0);
        } else {
            section.getDrawingRect(rect);
            scrollView.scrollBy(0, rect.height());
        }
    }

    public final void onGeocodeQuery(EditText addressEdit, DialogInterface dialog, int which) {
        // OK appends whatever is typed in the address field to the description.
        appendDescription(addressEdit.getText().toString());
    }

    public final void onGeocodeButton(CustomDialog dialog, View view) {
        // The in-dialog button reverse-geocodes the waypoint's own position instead of using the
        // typed text.
        geocodeAddress();
        dialog.dismiss();
    }

    public final void onProjectionConfirm(EditText distanceEdit, EditText bearingEdit, FormatSpinnerAdapter bearing,
                                          FormatSpinnerAdapter north, DialogInterface dialog, int which) {
        // Passes the trimmed distance and bearing text plus the two spinner indexes, bearing units
        // first and north type second, to `applyCoordinates`.
        applyCoordinates(distanceEdit.getText().toString().trim(), bearingEdit.getText().toString().trim(),
                bearing.getSelectedIndex(), north.getSelectedIndex());
    }

    public final void onWmsConfirm(DialogInterface dialog, int which) {
        showGeocoderPicker();
    }

    /**
     * Runs on the UI thread after `loadWptAsync`. It skips binding when the activity is already
     * destroyed or finishing, so torn-down views are never touched.
     */
    public final void onWptLoaded(MapOverlayItem loaded, Track loadedTrack) {
        if (!destroyed && !isFinishing()) {
            wpt = loaded;
            track = loadedTrack;
            dismissProgressDialog();
            bindViews();
        }
    }

    /**
     * Runs on a worker thread. When no track was passed in and the point has a `sourceId` of 0 or
     * more, the owning track is loaded from the database first.
     */
    public final void loadWptAsync(MapOverlayItem point) {
        Track owner = track;

        if (owner == null) {
            long trackId = point.sourceId;

            if (trackId > -1L) {
                owner = TrackDbHelper.loadTrack(trackId, false, true, false);
            }
        }

        Track finalOwner = owner;
        runOnUiThread(() -> onWptLoaded(point, finalOwner));
    }

    /**
     * Same as `onWptLoaded`, but used for an existing waypoint, where a result may have been
     * buffered while loading.
     */
    public final void onExistingWptLoaded(MapOverlayItem loaded, Track loadedTrack) {
        if (!destroyed && !isFinishing()) {
            wpt = loaded;
            track = loadedTrack;
            dismissProgressDialog();
            bindViews();

            // replay a result that arrived before the waypoint was loaded
            if (wpt != null && pendingRequest >= 0) {
                onActivityResult(pendingRequest, pendingResultCode, pendingIntent);
                pendingRequest = -1;
                pendingIntent = null;
            }
        }
    }

    /**
     * Runs on a worker thread. `point` is null when the id is not found, and `bindViews` then
     * closes the screen.
     */
    public final void loadWptById(long wpId) {
        MapOverlayItem point = TrackRepository.findTrack(wpId, false);
        Track owner = track;

        if (owner == null && point != null) {
            long trackId = point.sourceId;

            if (trackId > -1L) {
                owner = TrackDbHelper.loadTrack(trackId, false, true, false);
            }
        }

        Track finalOwner = owner;
        runOnUiThread(() -> onExistingWptLoaded(point, finalOwner));
    }

    /**
     * Handles both options-menu ids (1 cancel, 2 save, 3 tour) and the tool-menu view ids; every
     * path returns true.
     */
    public boolean onMenuAction(int id) {
        if (id == android.R.id.home) {
            finish();
        } else if (id == 3) {
            showTour();
            return true;
        } else if (id == 2) {
            saveWpt();
            return true;
        } else if (id == 1) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        } else if (id == R.id.bt_search) {
            showSearchDialog(null);
            return true;
        } else if (id == R.id.bt_wms) {
            showWmsDialog();
        } else if (id == R.id.bt_proj) {
            showProjectionDialog();
            return true;
        }

        return true;
    }

    /**
     * Asks for feature info at the layer's last level index, `levels.length - 1`. The answer
     * arrives in `showFeatureInfo`.
     */
    public final void showAddressInfo(WmsLayer source, double latitude, double longitude) {
        WmsLayer.InfoCallback callback = (s, s1) -> showFeatureInfo(s, s1);
        safeToast(R.string.get_info, 4);
        source.requestFeatureInfo(callback, latitude, longitude, source.levels.length - 1);
    }

    /**
     * `address` may be null for an empty field. OK appends the typed text to the description, and
     * the inner button starts reverse geocoding instead.
     */
    public final void showSearchDialog(String address) {
        View layout = View.inflate(this, R.layout.search_geocoding, null);
        EditText addressEdit = layout.findViewById(R.id.Et_direccion);

        if (address != null) {
            addressEdit.setText(address);
        }

        Button searchButton = layout.findViewById(R.id.bt_geocoding);

        CustomDialog dialog = new CustomDialog.Builder(this).setView(layout).setTitle(R.string.search)
                .setPositiveText(getString(R.string.ok), (di, which) -> onGeocodeQuery(addressEdit, di, which))
                .setNegativeText(getString(R.string.cancel), null).create();
        dialog.show();
        // The listener is attached after `create()`, because it needs the dialog reference in
        // order to dismiss it.
        searchButton.setOnClickListener(v -> onGeocodeButton(dialog, v));
    }

    /**
     * The distance hint shows the unit label from the app config, which is the unit
     * `applyCoordinates` divides by `stepScale`.
     */
    public final void showProjectionDialog() {
        View layout = View.inflate(this, R.layout.search_proj, null);
        FormatSpinnerAdapter bearing = new FormatSpinnerAdapter((AmazingSpinner) layout.findViewById(R.id.Sp_angle),
                getResources().getStringArray(R.array.entries_list_bearing_units), 0);
        FormatSpinnerAdapter north = new FormatSpinnerAdapter((AmazingSpinner) layout.findViewById(R.id.Sp_north),
                getResources().getStringArray(R.array.north_type), 0);
        EditText distanceEdit = layout.findViewById(R.id.Et_dist);
        EditText bearingEdit = layout.findViewById(R.id.Et_bear);
        ((TextInputLayout) layout.findViewById(R.id.Tv_distance)).setHint(
                String.format("%s (%s)", getString(R.string.dist_here2), aplicacion.config.contentDescription));

        new CustomDialog.Builder(this).setView(layout).setTitle(R.string.add_tag)
                .setPositiveText(getString(R.string.ok), (di, which) -> onProjectionConfirm(distanceEdit, bearingEdit, bearing, north, di, which))
                .setNegativeText(getString(R.string.cancel), null).create().show();
    }

    /**
     * Results without a form name are ignored. Request 456 merges the bundle's strings into the
     * OSM tags; every other request adds the form as a media item.
     */
    public final void applyFormResult(int requestCode, Intent data) {

        String formName = data.getStringExtra("data");

        if (formName == null || formName.isEmpty()) return;

        Bundle bundle = data.getBundleExtra("bundle");

        if (requestCode == 456) {

            if (bundle != null && wpt instanceof MapInfo) {
                for (String key : bundle.keySet()) {
                    // Keys whose value is absent or null come in as empty strings.
                    String value = bundle.getString(key, "");
                    ((MapInfo) wpt).putEntry(key, value);
                }

                ((WptTagAdapter) tagsRecycler.getAdapter()).setTags(((MapInfo) wpt).getEntries());

            }
        } else {

            // The form is added as a media item together with its bundle. The extensions box is
            // then checked so the new item is visible.
            MediaItem item = new MediaItem(MediaItem.MediaType.FORM, formName, 0);
            wptController.addItem(item, bundle, addAsKv);
            CompoundButton cbExtensions = findViewById(R.id.Cb_extensions);
            if (!cbExtensions.isChecked()) {
                cbExtensions.setChecked(true);
            }
        }
    }

    public final void showWmsDialog() {
        new AlertDialogBuilder.Builder(this).setMessage(R.string.qa_map_wms2_i).setTitle(R.string.search)
                .setPositiveText(getString(R.string.ok), (di, which) -> onWmsConfirm(di, which))
                .setNegativeText(getString(R.string.cancel), null).create().show();
    }

    /**
     * Null or empty input changes nothing. Otherwise the text is appended after the current
     * description with an HTML line break.
     */
    public final void appendDescription(String description) {

        if (description != null && !description.isEmpty()) {
            String prev;

            if (richDesc) {
                prev = descrRich.getText(RTFormat.HTML);
            } else {
                prev = descrEdit.getText().toString();
            }

            if (!prev.isEmpty()) {
                description = prev + "<br />\n" + description;
            }

            if (richDesc) {
                descrRich.setRichTextEditing(true, description);
            } else {
                descrEdit.setText(description);
            }
        }
    }


    /**
     * Only a `MapInfo` waypoint can take tags, so for any other type the button does nothing.
     */
    public void addOSMTag(View v) {

        if (wpt instanceof MapInfo) {
            View layout = View.inflate(this, R.layout.add_tag, null);
            new CustomDialog.Builder(this).setView(layout).setTitle(R.string.add_tag)
                    .setPositiveText(getString(R.string.ok), (di, which) -> addOsmTagFromDialog(layout, di, which))
                    .setNegativeText(getString(R.string.cancel), null).create().show();
        }
    }

    public void addOSMTagFromForm(View v) {
        // Option 21 leads through `openForm` to request 456, so the filled form's fields become
        // tags.
        openOptions(21);
    }

    /**
     * A blank comment becomes "--" so the changeset always carries some text; the delete then runs
     * on the worker.
     */
    public final void onDeleteComment(EditText distanceEdit, DialogInterface dialog, int which) {

        String comment = distanceEdit.getText().toString().trim();

        if (comment.isEmpty()) {
            comment = "--";
        }

        String finalComment = comment;
        runInBackground(new BackgroundTask() {

            public void execute2() {
                deleteOsmComment(finalComment);
            }
        });
    }

    /**
     * Refreshes the OSM card from `wpt`. It needs `wptType` set, and for type 91 `wpt` must
     * already be a `MapInfo`.
     */
    public final void updateOsmSection() {

        if (!showOsm) {
            return;
        }

        // The card is hidden when the `killed` config flag is set or the type is not 91.
        if (aplicacion.config.killed || !(wptType.id == 91)) {
            osmCard.setVisibility(View.GONE);
            return;
        }

        osmCard.setVisibility(View.VISIBLE);

        // The card's views and tag list are created on first use only.
        if (osmIdView == null) {
            initOsmViews();
        }

        osmIdView.setText(getString(R.string.osmid, ((MapInfo) wpt).getId()));
        osmVerView.setText(getString(R.string.osmver, ((MapInfo) wpt).getVersion()));
        osmChangelogView.setText(getString(R.string.osmchange, ((MapInfo) wpt).getChangeset()));
        long update = ((MapInfo) wpt).getEditDate();
        // An edit date of 0 or less shows "--" instead of a date.
        osmUpdateView.setText(getString(R.string.osmedit, update > 0 ? DateFormat.getDateInstance().format(update) : "--"));

        if (wpt instanceof MapInfo) {
            ((WptTagAdapter) tagsRecycler.getAdapter()).setTags(((MapInfo) wpt).getEntries());
        }
    }

    /**
     * `absNorth` receives the bearing-unit index and `mag` the north-type index. The distance is
     * divided by `stepScale` into the base unit, and the point is moved along a geodesic on the
     * current map's ellipsoid.
     */
    public final void applyCoordinates(String distanceString, String bearingString, int absNorth, int mag) {

        try {
            double dist = Double.parseDouble(distanceString) / aplicacion.config.stepScale;
            double bearing = Double.parseDouble(bearingString);

            // mils to degrees
            if (absNorth > 0) {
                // Example: 1600 entered with a unit index above 0 becomes 1600 / 17.7778 = 90
                // degrees.
                bearing = bearing / 17.77777777778d;
            }

            // For a north type above 0 the magnetic declination at the point's position is added,
            // turning the bearing into a true bearing.
            if (mag > 0) {
                GeomagneticModel geomagnetic = GeomagneticModel.getInstance();
                bearing += (float) geomagnetic.calculate(wpt.latitude, wpt.longitude, wpt.altitude, new Date()).declination;
            }

            // A zero distance is refused and the dialog reopens, because projecting by zero would
            // not move the point.
            if (dist == 0) {
                safeToast(R.string.err_dist_cero, 3);
                showProjectionDialog();
                return;
            }

            MapSource maps = MapSource.getInstance();
            EllipsoidBase ellipsoid = maps.getEllipsoid();

            double[] destinationPoint = GeoUtils.destination(ellipsoid.getSemiMajorAxis(), ellipsoid.getSemiMinorAxis(),
                    ellipsoid.getFlattening(), wpt.latitude, wpt.longitude, bearing, dist);
            wpt.latitude = destinationPoint[0];
            wpt.longitude = destinationPoint[1];
            // The projected point's altitude is set to 0.
            wpt.altitude = 0;
            updateCoordsText();
        } catch (Exception e) {
            safeToast(R.string.error_parsing_values, 3);
            showProjectionDialog();
        }

    }

    /**
     * Builds a new point from the "lat", "lon" and "alt" extras, each defaulting to 0. A cache
     * becomes a type-2 `GeocachePoi`; any other point takes the configured type id. The map name
     * is recorded only when the `queued` config flag is set.
     */
    public final void loadFromIntent(Intent data, boolean isCache) {

        double latitude = data.getDoubleExtra("lat", 0.0D);
        double longitude = data.getDoubleExtra("lon", 0.0D);
        float alt = data.getFloatExtra("alt", 0.0F);
        AppConfig appConfig = aplicacion.config;
        String mapName = (appConfig.queued) ? appConfig.resourceName : "";
        MapOverlayItem newPoint;

        if (isCache) {
            newPoint = new GeocachePoi(null, 0, 0, longitude, latitude, alt, new Date(), 2, mapName, "",
                    null, null, null, null, null);
        } else {
            newPoint = new MapOverlayItem(null, 0, 0, longitude, latitude, alt, new Date(), aplicacion.config.spinnerCount, mapName, "");
        }

        // A "track_id" of -1 means the point has no owning track; `loadWptAsync` then skips the
        // track load.
        newPoint.sourceId = data.getLongExtra("track_id", -1);
        newPoint.setName(defaultFolder);

        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> loadWptAsync(newPoint));
    }

    /**
     * When the point carries OSM data (a positive id or any tags), the change is applied only
     * after the user confirms the warning.
     */
    public final void changeType(IconEntry i) {

        // do not change if it stores overload info
        if (wpt instanceof MapInfo && (((MapInfo) wpt).getId() > 0 || !((MapInfo) wpt).getEntries().isEmpty())) {
            MessageDialog messageDialog = MessageDialog.createWithMessage(null, getString(R.string.alert_type_osm),
                    true, 3);
            messageDialog.setOnConfirm(() -> changeTypeFromDialog(i));

            messageDialog.show(getSupportFragmentManager(), "creator", true);
            return;
        }

        wptType = i;
        typeButton.setText(i.name);
        updateOsmSection();
        geosLayout.setVisibility((wptType.id == 2) ? View.VISIBLE : View.GONE);

    }

    /**
     * The actual load runs on the worker and ends in `onExistingWptLoaded`.
     */
    public final void loadExistingWpt(long wpId) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setTitle(R.string.wpt_mod);
        }

        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerExecutor().execute(() -> loadWptById(wpId));
    }

    /**
     * Deleting needs a `MapInfo` with a positive id; otherwise a toast says the point is not an
     * OSM node.
     */
    public void deleteOSM(View v) {
        if (wpt instanceof MapInfo && ((MapInfo) wpt).getId() > 0) {
            View layout = View.inflate(this, R.layout.et_name, null);
            TextInputLayout titleInput = layout.findViewById(R.id.ti);
            titleInput.setHint(R.string.om_comentar);
            EditText commentEdit = layout.findViewById(R.id.et_value);

            new CustomDialog.Builder(this).setView(layout).setTitle(R.string.add_comment)
                    .setPositiveButton(R.string.ok, (di, which) -> onDeleteComment(commentEdit, di, which))
                    .setNegativeButton(R.string.cancel, null).create().show();
        } else {
            safeToast(R.string.err_not_osm, 3);
        }
    }

    /**
     * Locks the screen orientation, shows a cancellable progress dialog and runs the work on the
     * worker. On finishing it dismisses the dialog, then restores orientation and refreshes the
     * OSM card on the UI thread.
     */
    public final void runInBackground(BackgroundTask backgroundTask) {
        ActivityUtils.lockOrientation(this);

        GeocodeTask task = new GeocodeTask() {

            private void onTaskFinished() {
                if (destroyed || isFinishing()) {
                    return;
                }

                // Skipped when the activity is finishing, so a closing screen is not reconfigured.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                updateOsmSectionFrom(ActivityWptCreation.this);
            }

            @Override
            public void run() {
                backgroundTask.execute2();
                dismissProgressDialog();
                runOnUiThread(() -> onTaskFinished());
            }
        };

        DialogInterface.OnCancelListener onCancelListener = dialog -> cancelTask(task, dialog);
        displayProgressDialog(getString(R.string.proceso_largo), onCancelListener, false);
        aplicacion.getWorkerExecutor().submit(task);
    }

    /**
     * Wraps `wpt` in `MapInfo` once; a point that is already wrapped, or a null one, is left as
     * is.
     */
    public final void convertToOsm() {

        if (wpt instanceof MapInfo) {
            return;
        }

        if (wpt == null) {
            return;
        }

        wpt = new MapInfo(wpt);
    }

    /**
     * Runs on the worker. It uses the stored OSM credentials to fetch the node, then copies its
     * changeset, edit date, version, tags and position into `wpt`. When the server returns no
     * node, the local OSM id, version, date and changeset are reset to 0.
     */
    public final void updateOsmStats() {
        try {
            StravaPrefs.StravaStats stravaS = StravaPrefs.load(Aplicacion.instance, "OSM_STATS_PREFERENCES");

            if (stravaS != null) {

                String UA = "TrailMapper";
                ApiConnection connection = new ApiConnection("https://api.openstreetmap.org/api/0.6/", UA, new ApiModel(stravaS.token).toString());
                MapDataClient client = new MapDataClient(connection);

                Node node = client.getNode(((MapInfo) wpt).getId());

                if (node != null) {
                    ((MapInfo) wpt).setChangeset(node.getChangeset() != null ? node.getChangeset().id : 0);
                    ((MapInfo) wpt).setEditDate(node.getEditedAt() != null ? node.getEditedAt().toEpochMilli() : 0);
                    ((MapInfo) wpt).setVersion(node.getVersion());

                    // The local tags are replaced only when the server sends a tag map, so a null
                    // map keeps the current entries.
                    if (node.getTags() != null) {
                        ((MapInfo) wpt).clearEntries();
                        ((MapInfo) wpt).addEntriesFromMap(node.getTags());
                    }

                    wpt.latitude = node.getPosition().getLatitude();
                    wpt.longitude = node.getPosition().getLongitude();
                } else {

                    ((MapInfo) wpt).setId(0);
                    ((MapInfo) wpt).setVersion(0);
                    ((MapInfo) wpt).setEditDate(0);
                    ((MapInfo) wpt).setChangeset(0);
                }
            } else {
                // Without stored credentials a message is shown and the OSM preference screen is
                // opened.
                Aplicacion.instance.showMessage(R.string.not_osm, 1, 2);
                showOsmError();
            }
        } catch (Exception e) {

            Aplicacion.instance.showToastMessage(getString(R.string.err_osm,
                    (e.getMessage() != null ? e.getMessage() : "")), 1, 3);
        }
    }

    /**
     * Shows the formatted coordinates, the altitude scaled by `endScale` with its unit label, and
     * the magnetic declination at the point for the current date.
     */
    public final void updateCoordsText() {

        GeomagneticModel geoModel = GeomagneticModel.getInstance();
        float magDecl = (float) geoModel.calculate(wpt.latitude, wpt.longitude, wpt.altitude, new Date()).declination;

        String coords;

        // If formatting with the configured coordinate format throws, the text is formatted again
        // with format index 0.
        try {
            coords = CoordinateFormatter.formatCoordinates(wpt.latitude, wpt.longitude, aplicacion.config.leftMargin, MapSource.current(), null)[2];
        } catch (Exception ignored) {
            coords = CoordinateFormatter.formatCoordinates(wpt.latitude, wpt.longitude, 0, MapSource.current(), null)[2];
        }

        coordinatesButton.setText(String.format(Aplicacion.systemLocale, "%s %s %s\n%s %.2f °", coords,
                String.format(Aplicacion.systemLocale, "%,.2f", wpt.altitude * Aplicacion.instance.config.endScale),
                Aplicacion.instance.config.zLabel, getString(R.string.mag_decl), magDecl));
    }

    /**
     * Runs on the worker. A point with no positive id, or whose id the server does not return, is
     * uploaded as node id -33. An existing node keeps its id and takes its version from the
     * server; otherwise the version is 1.
     */
    public final void uploadOsmComment(String comment) {

        try {
            StravaPrefs.StravaStats stravaS = StravaPrefs.load(Aplicacion.instance, "OSM_STATS_PREFERENCES");

            if (stravaS != null) {

                String UA = "TrailMapper";
                ApiConnection connection = new ApiConnection("https://api.openstreetmap.org/api/0.6/", UA, new ApiModel(stravaS.token).toString());
                MapDataClient client = new MapDataClient(connection);
                LatLonPoint location = new LatLonPoint(wpt.latitude, wpt.longitude);
                long nodeId = ((MapInfo) wpt).getId();
                nodeId = nodeId > 0 ? ((MapInfo) wpt).getId() : -33;
                int version = 1;

                if (nodeId > 0) {
                    Entity node = client.getNode(((MapInfo) wpt).getId());

                    if (node == null) {
                        nodeId = -33;
                    } else {
                        version = node.getVersion();
                    }
                }

                VersionedRecord node;
                node = new NodeRecord(nodeId, version
                        , location, ((MapInfo) wpt).getTagMap());
                // Both flags depend only on whether an existing server node was found, `nodeId >
                // 0`.
                node.setHidden(nodeId > 0);
                node.setDeleted(nodeId <= 0);

                ResultHolder holder = new ResultHolder();
                long changeset = client.uploadChanges(comment, null, ElementLists.of(node),
                        holder);

                DiffResult response = (DiffResult) holder.get();

                // When the upload returns a result, `wpt` takes the id and version assigned by the
                // server (0 and 1 if missing), the current time and the changeset number.
                if (response != null) {
                    ((MapInfo) wpt).setId(response.serverId != null ? response.serverId : 0);
                    ((MapInfo) wpt).setVersion(response.serverVersion != null ? response.serverVersion : 1);
                    ((MapInfo) wpt).setEditDate(new Date().getTime());
                    ((MapInfo) wpt).setChangeset(changeset);
                }

                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.action_ok), 1, 4);
            } else {
                Aplicacion.instance.showMessage(R.string.not_osm, 1, 2);
                showOsmError();
            }
        } catch (Exception e) {

            Aplicacion.instance.showToastMessage(getString(R.string.err_osm,
                    (e.getMessage() != null ? e.getMessage() : "")), 1, 3);
        }

    }

    /**
     * The tag list uses a swipe-only touch helper: with drag directions 0, `onMove` is never
     * reached, and a left or right swipe asks whether to delete the tag.
     */
    public final void initOsmViews() {
        osmIdView = findViewById(R.id.tv_osmid);
        osmVerView = findViewById(R.id.tv_osmver);
        osmChangelogView = findViewById(R.id.tv_osmchangelog);
        osmUpdateView = findViewById(R.id.tv_osmupdate);

        tagsRecycler = findViewById(R.id.rv_tags);
        WptTagAdapter adapter = new WptTagAdapter(getLayoutInflater());
        tagsRecycler.setAdapter(adapter);
        tagsRecycler.setLayoutManager(new LinearLayoutManager(this));

        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.confirmDelete(viewHolder, direction);
            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(tagsRecycler);
    }

    /**
     * The position is captured before the task starts, and the worker asks for at most 5
     * addresses. When the task was not cancelled and found any, the address list (option 14)
     * opens.
     */
    public final void geocodeAddress() {

        ActivityUtils.lockOrientation(this);

        Geocoder geocoder = new Geocoder(aplicacion);
        double lat = wpt.latitude;
        double lon = wpt.longitude;

        GeocodeTask task = new GeocodeTask() {

            private void onGeocodeFinished() {
                if (destroyed || isFinishing()) {
                    return;
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

                if (!cancelled && getAddresses(ActivityWptCreation.this) != null && !getAddresses(ActivityWptCreation.this).isEmpty()) {
                    openOptionsFrom(ActivityWptCreation.this, 14);
                }

            }

            @Override
            public void run() {
                try {
                    setAddresses(ActivityWptCreation.this, geocoder.getFromLocation(lat, lon, 5));
                } catch (Exception e) {
                    safeToast(R.string.error_geocoding);
                }

                dismissProgressDialog();
                runOnUiThread(() -> onGeocodeFinished());
            }
        };

        DialogInterface.OnCancelListener onCancelListener = dialog -> cancelGeocode(task, dialog);
        displayProgressDialog(getString(R.string.proceso_largo), onCancelListener, false);
        aplicacion.getWorkerExecutor().submit(task);
    }

    /**
     * Joins every address line, each followed by a newline. A two-line address gives "l0\nl1\n"; a
     * null address gives "".
     */
    public final String formatAddress(Address address) {

        if (address == null) {
            return "";
        }

        StringBuilder addressString = new StringBuilder();

        for (int i = 0; i <= address.getMaxAddressLineIndex(); ++i) {
            addressString.append(address.getAddressLine(i));
            addressString.append('\n');
        }

        return addressString.toString();
    }

    /**
     * Used when the `killed` config flag is set: hides the form, zoom, coordinate-tool and extra
     * sections.
     */
    public final void hideSections() {
        findViewById(R.id.ll_forms).setVisibility(View.GONE);
        findViewById(R.id.ll_zooms).setVisibility(View.GONE);
        findViewById(R.id.bt_coordinates_tool).setVisibility(View.GONE);
        findViewById(R.id.fl_hiden).setVisibility(View.GONE);
    }

    public final void addOsmTagFromDialog(View layout, DialogInterface dialog, int which) {

        String tag = ((TextView) layout.findViewById(R.id.et_tag)).getText().toString().trim();
        String value = ((TextView) layout.findViewById(R.id.et_value)).getText().toString().trim();

        // An empty key is refused with a toast; an empty value is accepted.
        if (tag.isEmpty()) {
            safeToast(R.string.err_tag_size, 3);
            return;
        }

        ((MapInfo) wpt).putEntry(tag, value);

        WptTagAdapter adapter = (WptTagAdapter) tagsRecycler.getAdapter();

        // The adapter may not exist yet, because it is created only when the OSM card is first
        // shown.
        if (adapter != null) {
            adapter.setTags(((MapInfo) wpt).getEntries());
        }
    }

    public final void onMapTap(WmsLayer source) {
        showAddressInfo(source, wpt.latitude, wpt.longitude);
    }

    /**
     * Runs after the user confirms the OSM warning in `changeType` and applies the new type
     * without asking again.
     */
    public final void changeTypeFromDialog(IconEntry i) {
        wptType = i;
        typeButton.setText(i.name);
        updateOsmSection();
        geosLayout.setVisibility((wptType.id == 2) ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends each request code to its handler. 99, 999, 22, 909 and 9999 go to the media editor, 77
     * rebuilds folders, 989/456 carry forms, 33 new coordinates and 765 a folder path; other codes
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // keep the result until the waypoint has been loaded
        if (wpt == null) {
            pendingRequest = requestCode;
            pendingResultCode = resultCode;
            pendingIntent = data;
            return;
        }

        if (requestCode != 99 && requestCode != 999 && requestCode != 22 && requestCode != 909 && requestCode != 9999) {
            if (requestCode == 77) {
                setupFolderSpinner();
            } else if (requestCode != 989 && requestCode != 456) {
                if (requestCode == 33) {
                    if (resultCode == RESULT_OK && data != null) {
                        // Missing extras fall back to the current coordinates, so only the
                        // returned values change.
                        wpt.latitude = data.getDoubleExtra("lat", wpt.latitude);
                        wpt.longitude = data.getDoubleExtra("lon", wpt.longitude);
                        updateCoordsText();
                    }
                } else if (requestCode == 765 && resultCode == RESULT_OK) {
                    // A missing intent or "path" extra clears the folder path.
                    wpt.tag = data == null ? null : data.getStringExtra("path");
                    folderTreeView.setText(wpt.tag == null ? "" : wpt.tag);
                }
            } else if (resultCode == RESULT_OK && data != null) {
                applyFormResult(requestCode, data);
            }
        } else {
            wptController.onActivityResult(requestCode, data, wpt);
        }
    }

    public void onClickAddAudio(View view) {
        wptController.addAudio();
    }

    public void onClickAddPhoto(View view) {
        wptController.addImage();
    }

    public void onClickAddText(View view) {
        wptController.openItem(new MediaItem(MediaItem.MediaType.TEXTO, "", 0));
    }

    public void onClickAddVideo(View view) {
        wptController.addVideo();
    }

    /**
     * Opens the calculator at the current position in return mode. Its coordinates come back as
     * request 33.
     */
    public void onClickCoordTool(View view) {
        Intent intent = new Intent(this, ActivityGisCalculator.class);
        intent.putExtra("lat", wpt.latitude);
        intent.putExtra("lon", wpt.longitude);
        intent.putExtra("ret", true);
        intent.putExtra("cre", false);
        startActivityForResult(intent, 33);
    }

    public void onClickCoordinates(View view) {
        // NaN placeholders go into the dialog's two extra numeric arguments; the chosen values
        // return through `onCoordinatesSet`.
        new CoordinatesDialog(this, wpt.latitude, wpt.longitude, wpt.altitude, Double.NaN, Double.NaN, true, false, this,
                R.string.qa_move_map2);
    }

    public void onClickForm(View view) {
        // A type with no form of its own offers every stored form (19); otherwise the user
        // confirms opening the type's form (17).
        if (wptType.getForm() == null) {
            openOptions(19);
        } else {
            openOptions(17);
        }
    }

    public void onClickNewFolder(View view) {
        startActivityForResult(new Intent(this, ActivityFoldersManager.class), 77);
    }

    public void onClickNewForm(View view) {
        startActivityForResult(new Intent(this, ActivityFormListManager.class), 88);
    }

    public void onClickNewTipo(View view) {
        startActivity(new Intent(this, ActivityWptTiposManager.class));
    }

    public void onClickTipo(View view) {
        openOptions(15);
    }

    /**
     * The order matters: preferences decide the description editor, the media editor must exist
     * before loading, and loading reads the id from "poi_id" (-1 means build a new point).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (finishIfAppNotStarted()) {
            return;
        }

        setContentView(R.layout.activity_wpt_creation);
        loadPreferences();
        wptController = new MediaNoteEditor(this);
        setActionBarNoBack(getString(R.string.wpt_util));

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_navigation_menu, aplicacion.config.iconColor));
        toolbar.setTitle(R.string.menu_tools2);
        toolbar.setNavigationOnClickListener(view -> showMenu(view));

        if (richDesc) {
            descrRich = RichTextEditors.create(this);
        } else {
            descrEdit = findViewById(R.id.Et_descr);
            findViewById(R.id.Et_descrf).setVisibility(View.VISIBLE);
        }

        if (aplicacion.config.killed) {
            toolbar.setVisibility(View.GONE);
            hideSections();
        }

        Intent intent = getIntent();
        long wpId = intent.getLongExtra("poi_id", -1L);
        notSave = intent.getBooleanExtra("notsave", false);
        // `removeExtra` hands over the track once, so it is not reused by a later screen.
        track = (Track) aplicacion.removeExtra("track_to_edit");

        if (wpId == -1L) {
            loadFromIntent(intent, intent.getBooleanExtra("isCache", false));
        } else {
            loadExistingWpt(wpId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These item ids 3, 1 and 2 are the ones `onMenuAction` handles as tour, cancel and save.
        menu.add(0, 3, 0, "").setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ayuda, aplicacion.config.iconColor)).setShowAsAction(2);
        menu.add(0, 1, 0, R.string.cancel).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ko, aplicacion.config.iconColor)).setShowAsAction(2);
        menu.add(0, 2, 0, R.string.aceptar).setIcon(DrawableUtils.getTintedDrawable(R.drawable.botones_ok, aplicacion.config.iconColor)).setShowAsAction(2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuAction(item.getItemId());
    }

    /**
     * Runs on the worker. A delete request is sent only for a node the server still has, and that
     * delete uses the server's version. The local OSM fields are reset to 0 in every case where
     * credentials exist.
     */
    public final void deleteOsmComment(String comment) {

        try {
            StravaPrefs.StravaStats stravaS = StravaPrefs.load(Aplicacion.instance, "OSM_STATS_PREFERENCES");

            if (stravaS != null) {

                String UA = "TrailMapper";
                ApiConnection connection = new ApiConnection("https://api.openstreetmap.org/api/0.6/", UA, new ApiModel(stravaS.token).toString());
                MapDataClient client = new MapDataClient(connection);
                LatLonPoint location = new LatLonPoint(wpt.latitude, wpt.longitude);
                long nodeId = ((MapInfo) wpt).getId() > 0 ? ((MapInfo) wpt).getId() : -33;

                if (nodeId > 0) {
                    Entity node = client.getNode(((MapInfo) wpt).getId());

                    if (node != null) {
                        int version = node.getVersion();

                        VersionedRecord delNode = new NodeRecord(
                                nodeId, version, location, ((MapInfo) wpt).getTagMap());
                        delNode.setExpired(true);
                        client.uploadChanges(comment, null, ElementLists.of(delNode),
                                null);
                    }
                }

                ((MapInfo) wpt).setId(0);
                ((MapInfo) wpt).setVersion(0);
                ((MapInfo) wpt).setEditDate(0);
                ((MapInfo) wpt).setChangeset(0);

                Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.delete_ok), 1, 4);
            } else {
                Aplicacion.instance.showMessage(R.string.not_osm, 1, 2);
                showOsmError();
            }

        } catch (Exception e) {

            Aplicacion.instance.showToastMessage(getString(R.string.err_osm,
                    (e.getMessage() != null ? e.getMessage() : "")), 1, 3);
        }
    }

    /**
     * On API 26 and above, leaving type 91 goes through `changeType`, which can ask for
     * confirmation. Selecting 91 wraps the point as `MapInfo` and shows the card. Below API 26 the
     * type is set directly.
     */
    @Override
    public void onTypeSelected(IconEntry type) {

        if (Build.VERSION.SDK_INT >= 26) {
            if (wptType.id == 91) {
                changeType(type);
            } else {

                wptType = type;
                typeButton.setText(type.name);
                if (type.id == 91) {
                    convertToOsm();
                    updateOsmSection();
                }

            }
        } else {
            wptType = type;
            typeButton.setText(type.name);
        }

        // Computed from `wptType` after any change, so the geocache section matches the type now
        // in effect.
        geosLayout.setVisibility((wptType.id == 2) ? View.VISIBLE : View.GONE);
    }

    public final void finishWithResult() {
        dismissProgressDialog();
        // The caller receives the saved point's `trackId` as "wpt_id".
        setResult(RESULT_OK, getIntent().putExtra("wpt_id", wpt.trackId));

        finish();
    }

    /**
     * The picker starts at the waypoint's date, or at now when `wpt` is null. A chosen date is
     * stored at once and shown on the clicked button.
     */
    public void setTime(View view) {
        DateTimePickerDialog dt = new DateTimePickerDialog(ActivityWptCreation.this, new DateTimePickerDialog.DateTimeListener() {
            @Override

            public void onDateTimeSet(Dialog dlg, Calendar c, java.util.Date d, int set, String dayOfWeek, String amPm,
                                      int headerFields, int monthDay, String monthName, String weekNumber, int minutes,
                                      int hour, int month, int year, String seconds) {
                if (d != null) {
                    wpt.date = d;
                    ((Button) view).setText(DateFormat.getDateTimeInstance().format(wpt.date));
                }
            }

            @Override
            public void onCancel() {
            }
        });

        dt.setShowTime(true);

        if (wpt != null) {
            dt.setDate(wpt.date);
        } else {
            dt.setCalendar(Calendar.getInstance());
        }


        dt.show();
    }

    /**
     * A blank comment becomes "--"; the upload then runs through `runInBackground`.
     */
    public final void onUploadComment(EditText distanceEdit, DialogInterface dialog, int whichButton) {

        String comment = distanceEdit.getText().toString().trim();

        if (comment.isEmpty()) {
            comment = "--";
        }

        String finalComment = comment;
        runInBackground(new BackgroundTask() {

            public void execute2() {
                addOsmComment(finalComment);
            }
        });
    }

    public final void addOsmComment(String comment) {
        uploadOsmComment(comment);
    }

    public final void showOsmError() {
        // Called from worker threads, so opening the preference screen is posted to the UI thread.
        runOnUiThread(this::openPreferences);
    }

    /**
     * A point with a `trackId` of 0 or more goes to `saveTrack`. Any other point goes to
     * `setTrackStatus` with the owner's marker count plus one (4 markers give 5), or 0 without a
     * track.
     */
    public final void saveWptInBackground() {
        if (wpt.trackId > -1) {
            TrackRepository.saveTrack(wpt);
        } else {
            TrackRepository.setTrackStatus(wpt, track != null ? track.getMarkers().size() + 1 : 0);
        }

        runOnUiThread(() -> finishWithResult());
    }

    /**
     * Collects the distinct folder paths used by the track's markers and segments, plus the
     * waypoint's own. The set removes duplicates but keeps no order. The chosen path returns as
     * request 765.
     */
    public final void chooseFolder(View view) {
        HashSet<String> folderSet = new HashSet<>();

        if (track != null) {
            for (MapOverlayItem wp : track.getMarkers()) {

                if (wp.tag != null) {
                    folderSet.add(wp.tag);
                }
            }

            for (PolylineShape tkPt : track.getSegments()) {

                if (tkPt.label != null) {
                    folderSet.add(tkPt.label);
                }

            }
        }

        if (wpt.tag != null) {
            folderSet.add(wpt.tag);
        }

        Intent i = new Intent(this, ActivityTreeDialog.class);
        ArrayList<String> folders = new ArrayList<>(folderSet);
        i.putStringArrayListExtra("tree", folders);
        startActivityForResult(i, 765);
    }

    public void updateOSM(View v) {
        // Refreshing needs a `MapInfo` that already has a positive server id.
        if (wpt instanceof MapInfo && ((MapInfo) wpt).getId() > 0) {

            runInBackground(new BackgroundTask() {

                public void execute2() {
                    updateOsmStats();
                }
            });
        } else {
            safeToast(R.string.err_not_osm, 3);
        }
    }

    public void uploadOSM(View v) {

        // Any `MapInfo` can be uploaded; a point without a server id is sent as a new node.
        if (wpt instanceof MapInfo) {
            View layout = View.inflate(this, R.layout.et_name, null);
            TextInputLayout titleInput = layout.findViewById(R.id.ti);
            titleInput.setHint(R.string.om_comentar);
            EditText commentEdit = layout.findViewById(R.id.et_value);

            new CustomDialog.Builder(this).setView(layout).setTitle(R.string.add_comment)
                    .setPositiveButton(R.string.ok, (di, which) -> onUploadComment(commentEdit, di, which))
                    .setNegativeButton(R.string.cancel, null).create().show();
        }
    }

    public final void toggleFound(CompoundButton cb, boolean checked) {
        // The date picker is shown only while the found box is checked; `saveWpt` reads the date
        // only in that state too.
        foundDate.setVisibility(checked ? View.VISIBLE : View.GONE);
    }

    public final void openPreferences() {
        Intent miniPrefs = new Intent(this, ActivityPreferencesXML2.class);
        // Opens the preference screen on its OSM page, where the credentials that the OSM methods
        // look for can be set.
        miniPrefs.setAction("com.oruxmaps.prefs.PREFS_9");
        miniPrefs.putExtra("prefScreen", "screen_osm");
        startActivity(miniPrefs);
    }

    /**
     * Work passed to `runInBackground`; `execute2` runs on the worker thread, never on the UI
     * thread.
     */
    public interface BackgroundTask {
        void execute2();
    }

    /**
     * Tool menu dialog. A click reads the view's tag as an integer menu id and forwards it to
     * `onMenuAction`; clicks on views without a tag are ignored.
     */
    public static class TagMenuDialog extends BaseDialogFragment {

        public final View.OnClickListener clickListener;

        public TagMenuDialog() {
            clickListener = v -> onOptionClick(v);
        }

        private void onOptionClick(View v) {
            // Dismissing with state loss allowed avoids an exception if the click lands after the
            // activity state was saved.
            dismissAllowingStateLoss();

            Object tagOption = v.getTag();
            ActivityWptCreation activity = (ActivityWptCreation) getActivity();

            if (activity != null && tagOption != null) {
                activity.onMenuAction((Integer) tagOption);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {
            Aplicacion app = Aplicacion.instance;
            ThemedContext dialogContext = new ThemedContext(app, app.config.pivotX);
            View content = LayoutInflater.from(dialogContext)
                    .inflate(R.layout.botones_wptcreation, container, false);
            bindButton(content, R.id.bt_proj, R.id.bt_proj, clickListener);
            bindButton(content, R.id.bt_search, R.id.bt_search, clickListener);
            bindButton(content, R.id.bt_wms, R.id.bt_wms, clickListener);

            return content;
        }
    }

    /**
     * Holds a copy of the `MapInfo` tag entries for display. Deleting a row removes the entry from
     * both the list and the waypoint.
     */
    public class WptTagAdapter extends RecyclerView.Adapter {

        public final LayoutInflater inflater;
        public final List<Map.Entry<String, String>> tags;

        public WptTagAdapter(LayoutInflater i) {
            tags = new ArrayList<>();
            this.inflater = i;
        }

        private void removeTag(RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {

            // The position is read when the user confirms, so it matches the row that was swiped.
            int i = holder.getAdapterPosition();
            Map.Entry<String, String> toRemove = tags.get(i);

            if (getWpt(ActivityWptCreation.this) instanceof MapInfo) {
                ((MapInfo) getWpt(ActivityWptCreation.this)).removeEntry(toRemove.getKey());
            }

            tags.remove(i);
            this.notifyDataSetChanged();
        }

        /**
         * Declining the delete redraws the swiped row, which brings it back into place.
         */
        private void refreshTag(RecyclerView.ViewHolder holder, DialogInterface dialog, int which) {
            notifyItemChanged(holder.getAdapterPosition());
        }

        public void bindTagView(int i, View v) {

            TextView type = v.findViewById(R.id.Tv_tipo);
            Map.Entry<String, String> tag = tags.get(i);
            type.setText(String.format("%s > %s", tag.getKey(), tag.getValue()));
            // The row position is stored as the view's tag.
            v.setTag(i);

        }

        @Override
        public int getItemCount() {
            return tags.size();
        }

        public void bindHolder(TagViewHolder tagViewHolder, int i) {
            bindTagView(i, tagViewHolder.itemView);
        }

        @Override
        public TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View item = inflater.inflate(R.layout.generic_tv_list, parent, false);

            return new TagViewHolder(item);
        }

        public class TagViewHolder extends RecyclerView.ViewHolder {

            public TagViewHolder(View itemView) {
                super(itemView);
            }
        }

        public void confirmDelete(RecyclerView.ViewHolder viewHolder, int actionState) {

            new AlertDialogBuilder.Builder(viewHolder.itemView.getContext()).setMessage(R.string.delete)
                    .setPositiveButton(R.string.yes, (di, which) -> removeTag(viewHolder, di, which))
                    .setStyle(3).setNegativeButton(R.string.no, (di, which) -> refreshTag(viewHolder, di, which))
                    .setCancelable(false).create().show();

        }

        /**
         * Replaces the list with a copy of the given entries and redraws all rows.
         */
        public void setTags(List<Map.Entry<String, String>> entries) {
            tags.clear();
            tags.addAll(entries);
            notifyDataSetChanged();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TagViewHolder) holder, position);
        }
    }
}
