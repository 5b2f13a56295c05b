/*
 * Shows the segments of one stored track, loaded by the id in the starting intent, and lets the
 * user select rows to delete, export as a new track, join or restyle, rename folders through a
 * tree screen, or hand the track to a sorting screen. The track is loaded and saved on the app's
 * worker executor, and each result is posted back to the UI thread. The segments list and
 * checkedStates stay parallel by index, and every step that replaces segments rebuilds or trims
 * checkedStates to match. The dirty flag makes leaving the screen ask whether to save, and
 * segmentsChanged decides whether saving rewrites the stored segments or only updates dates.
 * Sub-screens report back through onActivityResult, told apart by request code.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.MapStringEntry;
import com.obdera.oruxmapsbeta.R;
import com.rosemaryapp.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import unnamed.AlertDialogBuilder;
import unnamed.BaseDialogFragment;
import unnamed.CustomDialog;
import unnamed.DepthCounter;
import unnamed.DistanceFormatter;
import unnamed.DrawableUtils;
import unnamed.FillColorClickListener;
import unnamed.FlagHolder;
import unnamed.FormatSpinnerAdapter;
import unnamed.ListDialogBuilder;
import unnamed.MapOverlayItem;
import unnamed.PolylineShape;
import unnamed.ListUtil;
import unnamed.SegmentPropertiesListener;
import unnamed.SingletonLists;
import unnamed.ThemedContext;
import unnamed.Track;
import unnamed.TrackDbHelper;
import unnamed.ViewHelper;

public class ActivityTrackSegList extends MiSherlockFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,aplicacion.config.theme);
		// A missing extra reads as -1, so the activity returns before setting any layout and
		// nothing loads.
		if ((trackId = (getIntent().getLongExtra("id", -1))) < 0 ) return; //if tracks is not ok no rebuild
		if (finishIfAppNotStarted()) return;
		this.setContentView(R.layout.activity_trackseg_list);
		titleView = findViewById(R.id.Tv_nombre);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(DrawableUtils.getTintedDrawable( R.drawable.botones_navigation_menu,aplicacion.config.iconColor));
        setSupportActionBar(toolbar);
        setActionBar();
        // The navigation icon opens the options dialog rather than leaving the screen; leaving
        // goes through goBack or the home action.
        toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));

        progressContainer = findViewById(R.id.progressContainer);
        recyclerView = findViewById(android.R.id.list);
		new me.zhanghai.android.fastscroll.FastScrollerBuilder(recyclerView).useMd2Style().build();
		findViewById(R.id.tree_view).setOnClickListener(view -> onTreeViewClicked(view));

        // The swipe helper is attached before any data arrives; startLoading shows a progress
        // dialog that onSegmentsLoaded later dismisses.
        setupSwipeToDelete();
        startLoading();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.selection_wpt_l, menu);
    	menu.findItem(R.id.menu_help).setVisible(false);
    	return super.onCreateOptionsMenu(menu);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Menu actions are ignored until a track has loaded.
    	if (track == null) return false;
		return onMenuAction(item.getItemId());
	}

	private void startLoading() {
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerExecutor().execute(this::loadTrack);
	}

	public final void loadTrack() {
		// Runs on the worker thread, so the database read stays off the UI thread and the result
		// is handed back with runOnUiThread.
		final Track loadedTrack = TrackDbHelper.loadTrack(trackId, true, false, false);
		runOnUiThread(() -> onSegmentsLoaded(loadedTrack));
	}

	public final void onSegmentsLoaded(final Track loadedTrack) {
		// The activity may have been closed while the load ran; in that case the result is
		// dropped.
		if (destroyed || isFinishing()) return;
		dismissProgressDialog();
		if (loadedTrack == null) {
			finish();
			return;
		}
		// Empty segments are removed before anything is copied, so segments, originalSegments and
		// checkedStates never hold them.
		loadedTrack.removeEmptySegments();
		track = loadedTrack;
		// Seeds kmlFolders with every marker tag and segment label, so the tree dialogs offer the
		// folders already in use.
		for (MapOverlayItem marker : loadedTrack.getMarkers()) {
			if (marker.tag != null) kmlFolders.add(marker.tag);
		}
		for (PolylineShape segment : loadedTrack.getSegments()) {
			if (segment.label != null) kmlFolders.add(segment.label);
		}
		// segments is a separate list; removals and joins only reach the track when setSegments is
		// called.
		segments = new ArrayList<>(loadedTrack.getSegments());
		// saveChanges deletes these stored segments when segmentsChanged is set.
		originalSegments.addAll(segments);
		// One false entry per segment, keeping checkedStates index-aligned with segments.
		checkedStates.clear();
		for (PolylineShape seg : segments) {
			checkedStates.add(false);
		}
		// With an empty base name the title keeps whatever text the layout gives it.
		if (!track.getBaseName().isEmpty()) {
			titleView.setText(!track.getBaseName().isEmpty() ? track.getBaseName() : getString(R.string.segments));
		}
		final SegmentAdapter adapter = new SegmentAdapter(getLayoutInflater());
		recyclerView.setAdapter(adapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		progressContainer.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
		progressContainer.setVisibility(View.GONE);
		recyclerView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		recyclerView.setVisibility(View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	private void onNavigationClicked(final View v) {
		showOptionsDialog();
	}

	/**
	 * Behaves like the home action, which leads to handleExit and its save prompt.
	 */
	public void goBack(View v) {
		onMenuAction(android.R.id.home);
    }

    /**
     * Folder paths offered by the tree screens; replaced wholesale when the tree editor returns
     * its full node list.
     */
    public final HashSet<String> kmlFolders = new HashSet<>();

	public Track track;
	public long trackId;
	/**
	 * Segments as loaded, plus those returned by the sorter; used only when saving after
	 * membership changed.
	 */
	public List<PolylineShape> originalSegments = new ArrayList<>();
	public List<PolylineShape> segments = new ArrayList<>();
	/**
	 * Selection flag for each row, same index as segments.
	 */
	public final List<Boolean> checkedStates = new ArrayList<>();
	public View progressContainer;

	public TextView titleView;
	public RecyclerView recyclerView;

	/**
	 * These static forwarders call the matching instance method on the activity passed in.
	 */
	public static void applySegmentProperties(ActivityTrackSegList activity, EditText descr, EditText name,
			TextView treeTextView, ArrayList<PolylineShape> segs, SwitchCompat fillSwitch, DepthCounter dc1,
			DepthCounter dc2, String[] vals, FormatSpinnerAdapter spinnerAdapter, DialogInterface dialog, int which) {
		activity.saveSegmentProperties(descr, name, treeTextView, segs, fillSwitch, dc1, dc2, vals, spinnerAdapter, dialog, which);
	}

	public static List<Boolean> getCheckedList(ActivityTrackSegList activity) {
		return activity.checkedStates;
	}

	public static void confirmDeleteFromAdapter(ActivityTrackSegList activity, List<PolylineShape> segs) {
		activity.confirmDelete(segs);
	}

	public static void editFromAdapter(ActivityTrackSegList activity, ArrayList<PolylineShape> segs) {
		activity.editSegmentProperties(segs);
	}

	public static void exportFromAdapter(ActivityTrackSegList activity, ArrayList<PolylineShape> segs) {
		activity.exportSegments(segs);
	}

	public static void onFillColorClicked(ActivityTrackSegList activity, PolylineShape first, View fillColorView,
			DepthCounter dc2, FlagHolder flagFill, SwitchCompat fillSwitch, View c) {
		activity.pickFillColor(first, fillColorView, dc2, flagFill, fillSwitch, c);
	}
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Folder picker result; pathCallback is set only while the multi-segment properties dialog
		// is open, and a missing path becomes an empty string.
		if (requestCode == 898) {
			if (resultCode == RESULT_OK && pathCallback != null) {
				final String path = data == null ? "" : data.getStringExtra("path");
				pathCallback.onPathChosen(path == null ? "" : path);
			}
		} else if (requestCode == 844) {
			if (resultCode == RESULT_OK) {
				dirty = true;
				if (recyclerView.getAdapter() != null) {
					recyclerView.getAdapter().notifyDataSetChanged();
				}
			}
		} else if (requestCode == REQUEST_CODE_OPEN_SORTER) {
			if (resultCode == RESULT_OK) {
				dirty = true;
				Track returnedTrack = (Track) aplicacion.removeExtra("escalator_track");
				// dirty is already set at this point, so a missing track still leads to a save
				// prompt on exit.
				if (returnedTrack == null) safeToast(R.string.error, 3);
				else {
					// OR keeps an earlier delete or join recorded even when the sorter reports no
					// reset.
					segmentsChanged |= data.getBooleanExtra("mustResetSegments", false);
					returnedTrack.removeEmptySegments();
					track = returnedTrack;
					segments = new ArrayList<>(track.getSegments());
					// The returned segments are appended, so a later save that deletes originals
					// covers both the loaded and the returned segments.
					originalSegments.addAll(segments);
					checkedStates.clear();
					for (PolylineShape seg : segments) {
						checkedStates.add(false);
					}
					if (recyclerView.getAdapter() != null) {
						recyclerView.getAdapter().notifyDataSetChanged();
					}
				}
			}
		} else if (requestCode == 888) {
			// Renames are applied whenever a changes extra is present, whatever the result code.
			final ArrayList<MapStringEntry> changes = data == null ? null : data.getParcelableArrayListExtra("changes");
			if (changes != null && track != null) {
				dirty = true;
				ArrayList<String> fullTree = data.getStringArrayListExtra("all_nodes");
				if (fullTree != null) {
					kmlFolders.clear();
					kmlFolders.addAll(fullTree);
				}

				// Changes are applied one after another, so a later change matches labels already
				// rewritten by an earlier one.
				for (MapStringEntry change : changes) {
					for (PolylineShape segment : segments) {
						// Example: key "Trips" with value "Travel" turns the label "Trips | Alps"
						// into "Travel | Alps" and leaves "Tripsters" alone. Segments, markers and
						// aux markers are all rewritten the same way.
						if (isInFolder(segment.label, change.getKey())) {
							// A null value takes the item out of every folder.
							if (change.getValue() == null) segment.label = null;
							else {
								segment.label = change.getValue() + segment.label.substring(change.getKey().length());
							}
						}
					}

					for (MapOverlayItem marker : track.getMarkers()) {
						if (isInFolder(marker.tag, change.getKey())) {
							if (change.getValue() == null) marker.tag = null;
							else {
								marker.tag = change.getValue() + marker.tag.substring(change.getKey().length());
							}
						}
					}

					// Aux markers may be absent, so they are only rewritten when the list exists.
					if (track.getAuxMarkers() != null) {
						for (MapOverlayItem marker : track.getAuxMarkers()) {
							if (isInFolder(marker.tag, change.getKey())) {
								if (change.getValue() == null) marker.tag = null;
								else {
									marker.tag = change.getValue() + marker.tag.substring(change.getKey().length());
								}
							}
						}
					}
				}
			}
		}
	}

	/** True when path is the folder or lies below it (the tree's " | " separator). */
	private static boolean isInFolder(String path, String folder) {
		return path != null && (path.equals(folder) || path.startsWith(folder + " | "));
	}

	/**
	 * Set by any edit; handleExit then asks whether to save.
	 */
	public boolean dirty;
	/**
	 * Set after an export creates a new track, so the caller gets RESULT_OK even when edits are
	 * discarded.
	 */
	public boolean resultOk;
	/**
	 * True once segments were removed, joined or reset; saveChanges then deletes and re-inserts
	 * the stored track instead of only updating dates.
	 */
	public boolean segmentsChanged;

	private final static int REQUEST_CODE_OPEN_SORTER = 848;

	/**
	 * Builds a list of the same length filled with the given value, so the index alignment with
	 * segments is kept.
	 */
	public final void setAllSelected(final boolean value) {
		final ArrayList<Boolean> newChecked = new ArrayList<>();
		for (Boolean state : checkedStates) {
			newChecked.add(value);
		}
		checkedStates.clear();
		checkedStates.addAll(newChecked);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Drag flags are 0 and onMove returns false, so rows can only be swiped, left or right.
	 */
	public final void setupSwipeToDelete() {
		ItemTouchHelper.SimpleCallback deleteCallback = new ItemTouchHelper.SimpleCallback(
				0,
				ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

			@Override
			public boolean onMove(
					RecyclerView recyclerView,
					RecyclerView.ViewHolder viewHolder,
					RecyclerView.ViewHolder target) {
				return false;
			}

			@Override
			public void onSwiped(
					RecyclerView.ViewHolder viewHolder,
					int direction) {
				// The swipe only asks for confirmation; the dialog's dismiss listener redraws the
				// list on either answer, which puts a row back if deletion was refused.
				int position = viewHolder.getBindingAdapterPosition();
				confirmDelete(
						ListUtil.singletonList(
								segments.get(position)));
			}
		};

		new ItemTouchHelper(
				deleteCallback)
				.attachToRecyclerView(recyclerView);
	}

	/**
	 * The positive button hands the list to removeSegments; the dismiss listener refreshes the
	 * rows either way.
	 */
	public final void confirmDelete(final List<PolylineShape> segsToRemove) {
		new AlertDialogBuilder.Builder(this)
				.setMessage(R.string.confirma_borrado)
				.setStyle(3)
				.setPositiveButton(R.string.yes,
						(dialog, which) -> removeSegments(segsToRemove, dialog, which))
				.setCancelable(false)
				.setNegativeButton(R.string.no, null)
				.setOnDismissListener(this::refreshAdapter)
				.build()
				.show();
	}

	/**
	 * Codes 4, 5 and 6 are delete, export and edit, the same codes the options dialog and
	 * onMenuAction use. Example: checkedStates [false, true, true] collects segments 1 and 2; the
	 * loop also stops at the shorter of the two lists.
	 */
	public final void performBatchAction(int idx) {
		if (track == null) return;
		final ArrayList<PolylineShape> selSegs = new ArrayList<>();
		for (int i = 0; i < checkedStates.size(); i++) {
			if (i >= segments.size()) break;
			Boolean checked = checkedStates.get(i);
			if (checked) selSegs.add(segments.get(i));
		}
		if (selSegs.isEmpty()) {
			safeToast(getString(R.string.nothing_sel), 5);
			return;
		}
		if (idx == 5) {
			exportSegments(selSegs);
		} else if (idx == 6) {
			editSegmentProperties(selSegs);
		} else if (idx == 4) {
			confirmDelete(selSegs);
		}
	}

	/**
	 * The track travels through the app's extras under the key that onActivityResult reads back
	 * for this request code.
	 */
	public final void openSegmentsSorter() {
		final Intent intent = new Intent(this, ActivitySegmentsSorter.class);
		aplicacion.putExtra("escalator_track", track);
		startActivityForResult(intent, REQUEST_CODE_OPEN_SORTER);
	}

	public PathCallback pathCallback;

	/**
	 * A single segment goes to the full editor screen; several segments get an inline dialog that
	 * starts from the first segment's values.
	 */
	public final void editSegmentProperties(final ArrayList<PolylineShape> segs) {
		if (segs.size() == 1) {
			Intent i = new Intent(this, ActivityTrackSegmentCreation.class);
			aplicacion.putExtra("segment_to_edit", segs.get(0));
			aplicacion.putExtra("kml_folders", kmlFolders);
			startActivityForResult(i, 844);
		} else {
			final PolylineShape first = segs.get(0);
			View v = View.inflate(this, R.layout.activity_trackseg_properties, null);

			final View strokeColorView = v.findViewById(R.id.color_picker_view_stroke);
			final View fillColorView = v.findViewById(R.id.color_picker_view_fill);
			final SwitchCompat fillSwitch = v.findViewById(R.id.Sw_fill);
			EditText descr = v.findViewById(R.id.Et_descr);
			EditText name = v.findViewById(R.id.Et_name);
			v.findViewById(R.id.Et_descrf).setVisibility(View.VISIBLE);
			v.findViewById(R.id.rt_holder).setVisibility(View.GONE);
			v.findViewById(R.id.bt_pick).setOnClickListener(view -> openTreeDialog(first, view));
			final TextView treeTextView = v.findViewById(R.id.Et_folder_tree);
			treeTextView.setOnClickListener(view -> openTreeDialog(first, view));
			// Writes the folder picked in the tree dialog into this dialog's text field;
			// onPropertiesDismissed clears it.
			pathCallback = path -> treeTextView.setText(path);
			final DepthCounter dc1 = new DepthCounter();
			final DepthCounter dc2 = new DepthCounter();
			final FlagHolder flagFill = new FlagHolder();
			dc1.color = first.strokeColor;
			dc2.color = first.fillColor;
			// Fill is only offered when every selected segment is closed; one open segment hides
			// the fill row and disables the switch.
			boolean allClosed = true;
			for (PolylineShape seg : segs) {
				if (!seg.closed) {
					allClosed = false;
					break;
				}
			}
			flagFill.enabled = first.filled && allClosed;
			fillSwitch.setEnabled(allClosed);
			v.findViewById(R.id.ll_fill).setVisibility(allClosed ? View.VISIBLE : View.GONE);
			fillSwitch.setChecked(flagFill.enabled);
			fillSwitch.setOnCheckedChangeListener((button, isChecked) -> {fillColorView.setEnabled(isChecked);});
			strokeColorView.setBackgroundColor(dc1.color);
			fillColorView.setBackgroundColor(dc2.color);
			// Clearing the tint lets the plain background color show the current color.
			strokeColorView.setBackgroundTintList(null);
			fillColorView.setBackgroundTintList(null);
			strokeColorView.setOnClickListener(c -> {pickStrokeColor(first, strokeColorView, dc1, c);});
			fillColorView.setOnClickListener(new FillColorClickListener(this, first, fillColorView, dc2, flagFill, fillSwitch));

			// PROPERTIES
			final FormatSpinnerAdapter spinnerAdapter1 = new FormatSpinnerAdapter(
					(AmazingSpinner) v.findViewById(R.id.sp_p_w),
					getResources().getStringArray(R.array.entries_list_grueso),
					0);
			// vals holds the widths behind the spinner entries, index for index. The stroke width
			// is divided by density to get dp and truncated: a 9 px stroke at density 3 gives 3,
			// which selects the entry whose value is "3", and index 3 is the default when nothing
			// matches.
			final String[] vals = getResources().getStringArray(R.array.entries_list_grueso_val);
			int width = (int) (first.strokeWidth / aplicacion.config.density);
			int wid_selected = 3;
			for (int i = 0; i < vals.length; i++) {
				if (width == Integer.parseInt(vals[i])) {
					wid_selected = i;
					break;
				}
			}
			spinnerAdapter1.setSelectedIndex(wid_selected);

			v.findViewById(R.id.tr_type).setVisibility(View.GONE);

			// The positive button's listener gets every view and holder that saveSegmentProperties
			// reads; cancelling leaves the segments untouched.
			new CustomDialog.Builder(this)
					.setView(v)
					.setTitle(R.string.seg_prop)
					.setPositiveButton(R.string.ok,
							new SegmentPropertiesListener(this, descr,	name, treeTextView,
									segs, fillSwitch, dc1,
									dc2, vals, spinnerAdapter1))
					.setNegativeButton(R.string.cancel, null)
					.setCancelable(true)
					.setOnDismissListener(this::onPropertiesDismissed)
					.build().show();
		}
	}

	/**
	 * Offers folders from the first segment's owning track, its own label and kmlFolders; the
	 * choice returns under request 898 and goes to pathCallback.
	 */
	public final void openTreeDialog(final PolylineShape first, final View view) {
		if (first == null || first.overlay == null) return;
		final HashSet<String> fullTree = new HashSet<>();
		for (MapOverlayItem marker : first.overlay.getMarkers()) {
			if (marker.tag != null) fullTree.add(marker.tag);
		}
		for (PolylineShape segment : first.overlay.getSegments()) {
			if (segment.label != null) fullTree.add(segment.label);
		}
		if (first.label != null) fullTree.add(first.label);
		fullTree.addAll(kmlFolders);
		final Intent intent = new Intent(this, ActivityTreeDialog.class);
		intent.putStringArrayListExtra(
				"tree",
				new ArrayList<>(fullTree));
		startActivityForResult(intent, 898);
	}

	/**
	 * Seeds the picker with the segment's current stroke color; the callback updates the preview
	 * view and dc1, which saving reads.
	 */
	public final void pickStrokeColor(PolylineShape first, View strokeColorView, DepthCounter dc1, View c) {
		com.att.preference.colorpicker.a colorPicker = new com.att.preference.colorpicker.a();
		colorPicker.k(this, first.strokeColor,
				new StrokeColorCallback(this, strokeColorView, dc1), false);
	}

	public final void pickFillColor(PolylineShape first, View fillColorView, DepthCounter dc2, FlagHolder flagFill, SwitchCompat fillSwitch, View c) {
		com.att.preference.colorpicker.a colorPicker = new com.att.preference.colorpicker.a();
		colorPicker.k(this, first.fillColor,
				new FillColorCallback(this, fillColorView, dc2, flagFill, fillSwitch), false);
	}

	/**
	 * Empty description, name or folder fields leave those values unchanged, while fill, stroke
	 * color and width are always overwritten. The fill color only changes when fill is on. The
	 * width is stored in pixels: entry "3" at density 2 gives 6.0.
	 */
	public final void saveSegmentProperties(EditText descr, EditText name, TextView treeTextView,
			ArrayList<PolylineShape> segs, SwitchCompat fillSwitch, DepthCounter dc1, DepthCounter dc2,
			String[] vals, FormatSpinnerAdapter spinnerAdapter, DialogInterface dialog, int which) {
		final String description = descr.getText().toString();
		final String newName = name.getText().toString();
		final String folder = treeTextView.getText().toString();
		for (PolylineShape seg : segs) {
			if (!description.isEmpty()) seg.setDescription(description);
			if (!newName.isEmpty()) seg.setName(newName);
			seg.filled = fillSwitch.isChecked();
			seg.strokeColor = dc1.color;
			if (seg.filled) seg.fillColor = dc2.color;
			if (!folder.isEmpty()) seg.label = folder;
			seg.strokeWidth = Float.parseFloat(vals[spinnerAdapter.getSelectedIndex()]) * aplicacion.config.density;
		}
		dirty = true;
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/**
	 * Drops the path callback so a later tree result cannot write into a closed dialog.
	 */
	public final void onPropertiesDismissed(final DialogInterface dialog) {
		pathCallback = null;
	}

	/**
	 * With no pending edits it finishes at once, reporting RESULT_OK only if an export created a
	 * track.
	 */
	public final void handleExit() {
		if (dirty) {
			new AlertDialogBuilder.Builder(this)
					.setStyle(3)
					.setMessage(R.string.save_changes)
					.setPositiveButton(R.string.yes, this::onSaveConfirmed)
					.setNegativeButton(R.string.no, this::onDiscardConfirmed)
					.setCancelable(false)
					.build().show();
		} else {
			setResult(resultOk ? RESULT_OK : RESULT_CANCELED);
			finish();
		}
	}

	public final void onDiscardConfirmed(final DialogInterface dialog, final int which) {
		final int argument = resultOk ? RESULT_OK : RESULT_CANCELED;
		setResult(argument);
		finish();
	}

	public final void onSaveConfirmed(final DialogInterface dialog, final int which) {
		saveInBackground();
	}

	public final void finishOk() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Shows progress and saves on the worker; saveChanges finishes the activity when done.
	 */
	public final void saveInBackground() {
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerExecutor().execute(this::saveChanges);
	}

	/**
	 * Runs on the worker thread. When segmentsChanged is set, the stored track and its original
	 * segments are deleted and the track is saved again with a preview; otherwise only its dates
	 * are updated. It ends by finishing with RESULT_OK on the UI thread.
	 */
	public final void saveChanges() {
		if (track != null) {
			track.setSegments(segments);
			track.save();

			final ArrayList<PolylineShape> tracksToDelete = new ArrayList<>();
			if (segmentsChanged) tracksToDelete.addAll(originalSegments);
			if (!tracksToDelete.isEmpty()) {
				// The simplified points are cleared so they are rebuilt from the new segment set.
				track.setSimplifiedPoints(null);
				TrackDbHelper.removeTrack(track);
				TrackDbHelper.deleteTracks(tracksToDelete);
				TrackDbHelper.saveTrackWithPreview(track, true, true);
			} else {
				TrackDbHelper.updateTrackDates(track);
			}
		}
		dismissProgressDialog();
		runOnUiThread(this::finishOk);
	}

	public final void exportSegments(final ArrayList<PolylineShape> segs) {
		displayProgressDialog(getString(R.string.proceso_largo), null, false);
		aplicacion.getWorkerExecutor().execute(() -> saveAsTrack(segs));
	}

	/**
	 * Runs on the worker thread and leaves the current track untouched: each segment is copied
	 * with id -1 so it is stored as new, and attached to the new track. resultOk tells the caller
	 * a track was added.
	 */
	public final void saveAsTrack(final ArrayList<PolylineShape> segs) {
		final Track newTrack = new Track();
		newTrack.copyPropertiesFrom(track);
		final ArrayList<PolylineShape> newSegs = new ArrayList<>();
		for (PolylineShape segment : segs) {
			final PolylineShape seg = segment.copy(false);
			seg.overlay = newTrack;
			seg.id = -1;
			seg.fillAlpha = 0;
			newSegs.add(seg);
		}
		newTrack.setSegments(newSegs);
		newTrack.setSimplifiedPoints(null);
		newTrack.save();
		TrackDbHelper.insertTrack(newTrack);
		dismissProgressDialog();
		safeToast(R.string.save_as_tk, 4);
		resultOk = true;
	}

	/**
	 * Flips every flag in place of the old list, keeping its length.
	 */
	public final void invertSelection() {
		final ArrayList<Boolean> tmp = new ArrayList<>();
		for (Boolean state : checkedStates) {
			tmp.add(!state);
		}
		checkedStates.clear();
		checkedStates.addAll(tmp);
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Each run of adjacent checked segments is merged into the first of the run, and an unchecked
	 * segment ends the run. Example: checks [T, T, F, T, T, T] on A to F give A+B, C, D+E+F. When
	 * no run has two segments the list stays as it was and a toast is shown.
	 */
	public final void joinSegments() {
		if (track == null) return;
		final List<PolylineShape> originalList = segments;
		final List<PolylineShape> newList = new ArrayList<>();
		boolean changes = false;
		PolylineShape actualSegment = null;
		for (int i = 0; i < checkedStates.size(); i++) {
			if (i >= originalList.size()) break;
			Boolean checked = checkedStates.get(i);
			if (checked) {
				final PolylineShape segment = originalList.get(i);
				if (actualSegment == null) {
					newList.add(segment);
					actualSegment = segment;
				}
				else {
					// Excluded items move with the appended points so they stay in the merged
					// segment.
					if (!segment.getExcludedItems().isEmpty()) actualSegment.addExcluded(segment.getExcludedItems());
					// The first segment's own point list grows, so the merge changes that segment
					// object in place.
					actualSegment.getPointList().addAll(segment.getPointList());
					changes = true;
				}
			} else {
				newList.add(originalList.get(i));
				actualSegment = null;
			}
		}
		if (changes) {
			segmentsChanged = true;
			dirty = true;
			segments = newList;
			track.setSegments(newList);
			checkedStates.clear();
			// Every row of the joined list starts unselected.
			for (PolylineShape ignored : newList) {
				checkedStates.add(false);
			}
			recyclerView.getAdapter().notifyDataSetChanged();
		} else {
			safeToast(R.string.not_cont_segs, 3);
		}
	}

	public final void refreshAdapter(final DialogInterface dialog) {
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Each segment is found with indexOf and removed together with the same index in
	 * checkedStates, so both lists shift in step; segments not found are skipped and set no flags.
	 */
	public final void removeSegments(final List<PolylineShape> segsToRemove, final DialogInterface dialog, final int which) {
		List<PolylineShape> newList = new ArrayList<>(segments);
		for (PolylineShape segment : segsToRemove) {
			int index = newList.indexOf(segment);
			if (index > -1) {
				dirty = true;
				segmentsChanged = true;
				newList.remove(index);
				checkedStates.remove(index);
			}
		}
		segments = newList;
		track.setSegments(newList);
	}

	/**
	 * Shows the batch-action buttons. Codes 3 to 6 match onMenuAction, and the advanced button
	 * uses its own resource id as code, which onMenuAction maps to the sorter.
	 */
	public static class OptionsDialogFragment extends BaseDialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final Aplicacion app = Aplicacion.instance;
			LayoutInflater inflaterTheme = LayoutInflater.from(new ThemedContext(app, app.config.theme));
			View view = inflaterTheme.inflate( R.layout.botones_seglist, container, false);
			bindButton(view, R.id.bt_eliminar, 4, clickListener);
			bindButton(view, R.id.bt_exportar, 5, clickListener);
			bindButton(view, R.id.bt_unir, 3, clickListener);
			bindButton(view, R.id.bt_mass_mod, 6, clickListener);
			bindButton(view, R.id.bt_advance_mod, R.id.bt_advance_mod, clickListener);
			return view;
		}

		public final View.OnClickListener clickListener = this::onOptionClicked;
		private void onOptionClicked(final View view) {
			// The dialog closes first; if the fragment is detached or the button has no tag,
			// nothing else happens.
			dismissAllowingStateLoss();
			final Object value = view.getTag();
			final ActivityTrackSegList activity = (ActivityTrackSegList) getActivity();
			if (activity == null || value == null) return;
			activity.onMenuAction((Integer) value);
		}
	}

	public final void showOptionsDialog() {
		new OptionsDialogFragment().show(getSupportFragmentManager(), "tag");
	}

	/**
	 * Returns true for any id once a track is loaded, including ids it does not handle.
	 */
	public boolean onMenuAction(final int id) {
		if (track == null) return false;
		if (id == 4) performBatchAction(4);
		else if (id == 3) joinSegments();
		else if (id == 6) performBatchAction(6);
		else if (id == 5) performBatchAction(5);
		else if (id == android.R.id.home) handleExit();
		else if (id == R.id.bt_advance_mod) openSegmentsSorter();
		else if (id == R.id.menu_sel_all) setAllSelected(true);
		else if (id == R.id.menu_unsel_all) setAllSelected(false);
		else if (id == R.id.menu_invert) invertSelection();
		else if (id == R.id.menu_range) selectRange();
		return true;
	}

	private void onTreeViewClicked(final View view) {
		openTree();
	}

	/**
	 * Builds the folder set from markers, the current segments and kmlFolders; renames come back
	 * under request 888.
	 */
	public final void openTree() {
		if (track == null) return;
		final HashSet<String> fullTree = new HashSet<>();
		for (MapOverlayItem marker : track.getMarkers()) {
			if (marker.tag != null) fullTree.add(marker.tag);
		}
		for (PolylineShape segment : segments) {
			if (segment.label != null) fullTree.add(segment.label);
		}
		fullTree.addAll(kmlFolders);

		final Intent intent = new Intent(this, ActivityTree.class);
		intent.putStringArrayListExtra("tree", new ArrayList<>(fullTree));
		startActivityForResult(intent, 888);
	}

	/**
	 * Marks every row between the first and last checked rows. Example: [F, T, F, F, T, F] becomes
	 * [F, T, T, T, T, F].
	 */
	public final void selectRange() {
		int minSelected = 0;
		for (int i = 0; i < checkedStates.size(); i++) {
			if (checkedStates.get(i)) {
				minSelected = i;
				break;
			}
		}
		// stays -1 when nothing is selected, so nothing gets marked
		int maxSelected = -1;
		for (int i = checkedStates.size() - 1; i >= 0; i--) {
			if (checkedStates.get(i)) {
				maxSelected = i;
				break;
			}
		}
		for (int i = minSelected; i <= maxSelected; i++) {
			checkedStates.set(i, true);
		}
		recyclerView.getAdapter().notifyDataSetChanged();
	}

	public interface PathCallback {
		void onPathChosen(final String path);
	}

	/**
	 * Reads the activity's segments and checkedStates directly, so the row count always follows
	 * the current segments list.
	 */
	public class SegmentAdapter extends RecyclerView.Adapter<SegmentAdapter.SegmentViewHolder> {

		public class SegmentViewHolder extends RecyclerView.ViewHolder {
			public TextView nameView;
			public TextView descView;
			public TextView distanceView;
			public TextView durationView;
			public TextView ascentView;
			public TextView descentView;
			public TextView maxAltView;
			public TextView minAltView;
			public View baseView;
			public AppCompatImageView colorView;
			public CheckBox checkBox;

			public SegmentViewHolder(View view) {
				super(view);
				baseView = view.findViewById(R.id.base_view);
				nameView = view.findViewById(R.id.text);
				descView = view.findViewById(R.id.desc);
				durationView = view.findViewById(R.id.tv_dur);
				ascentView = view.findViewById(R.id.tv_desnivel_up);
				distanceView = view.findViewById(R.id.tv_dist);
				descentView = view.findViewById(R.id.tv_desnivel_down);
				maxAltView = view.findViewById(R.id.tv_maxalt);
				minAltView = view.findViewById(R.id.tv_minalt);
				colorView = view.findViewById(R.id.im_colors);
				checkBox = view.findViewById(R.id.checkBox);
			}
		}

		public final LayoutInflater inflater;

		public SegmentAdapter(final LayoutInflater inflater) {
			this.inflater = inflater;
		}

		@Override
		public SegmentViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
			final View rowView = inflater.inflate(
					R.layout.dash_item_row_segment, parent, false);
			return new SegmentViewHolder(rowView);
		}

		@Override
		public void onBindViewHolder(final SegmentViewHolder holder, final int position) {
			bindRow(holder, position);
		}

		@Override
		public int getItemCount() {
			return segments.size();
		}

		/**
		 * One listener serves every row; the row's segment comes from the item view's tag set in
		 * bindRow.
		 */
		public final View.OnClickListener itemClickListener = this::showSegmentOptions;
		public final void showSegmentOptions(final View view) {
			final PolylineShape segment = (PolylineShape) view.getTag();
			new ListDialogBuilder.Builder(view.getContext())
					.setTitle(R.string.options)
					.setItems(R.array.opt_segs, (dialog, which) -> onOptionSelected(segment, dialog, which))
					.setNegativeButton(R.string.cancel, null)
					.create().show();
		}

		public final void onOptionSelected(final PolylineShape segment, final DialogInterface dialog, final int which) {
			// which indexes the opt_segs entries: 0 edits, 1 deletes and 2 exports the one
			// segment.
			if (which == 0) {
				final ArrayList<PolylineShape> selSegA = new ArrayList<>(SingletonLists.singletonList(segment));
				editFromAdapter(ActivityTrackSegList.this, selSegA);
			} else if (which == 1) {
				final ArrayList<PolylineShape> selSegB = new ArrayList<>();
				selSegB.add(segment);
				confirmDeleteFromAdapter(ActivityTrackSegList.this, selSegB);
			} else if (which == 2) {
				final ArrayList<PolylineShape> selSegC = new ArrayList<>();
				selSegC.add(segment);
				exportFromAdapter(ActivityTrackSegList.this, selSegC);
			}
		}

		public final void onSelectionChanged(final CompoundButton checkBox, final boolean checked) {
			// The position comes from the tag bindRow stores on the checkbox.
			final int position = (int) checkBox.getTag();
			getCheckedList(ActivityTrackSegList.this).set(position, checked);
		}

		public void bindRow(final SegmentViewHolder holder, final int position) {
			final PolylineShape segment = segments.get(position);
			holder.itemView.setTag(segment);
			holder.itemView.setOnClickListener(itemClickListener);
			holder.nameView.setText(segment.getNameOrEmpty());
			final String desc = segment.getDescription();
			if (desc.isEmpty()) {
				holder.descView.setVisibility(View.GONE);
			} else {
				holder.descView.setText(desc);
				holder.descView.setVisibility(View.VISIBLE);
			}
			holder.durationView.setText(DistanceFormatter.formatDuration(segment.duration));
			holder.distanceView.setText(DistanceFormatter.formatDistance(segment.length));
			holder.ascentView.setText(DistanceFormatter.formatAltitude(segment.ascent));
			holder.descentView.setText(DistanceFormatter.formatAltitude(segment.descent));
			// -Double.MAX_VALUE and Double.MAX_VALUE mark altitudes with no data; those show as
			// blank.
			holder.maxAltView.setText(segment.maxAltitude > -Double.MAX_VALUE ? DistanceFormatter.formatAltitude(segment.maxAltitude) : "");
			holder.minAltView.setText(segment.minAltitude < Double.MAX_VALUE ? DistanceFormatter.formatAltitude(segment.minAltitude) : "");
			holder.colorView.setBackgroundResource(R.drawable.shape_white_border);
			ViewHelper.setTint(holder.colorView, ColorStateList.valueOf(segment.strokeColor));
			holder.colorView.setImageDrawable(new ColorDrawable(segment.fillColor));
			// The listener is removed before setChecked so that a recycled row does not write its
			// state into the wrong position.
			holder.checkBox.setOnCheckedChangeListener(null);
			final Boolean checked = getCheckedList(ActivityTrackSegList.this).get(position);
			holder.checkBox.setChecked(checked != null && checked);
			holder.checkBox.setTag(position);
			holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onSelectionChanged(buttonView, isChecked));
		}
	}
}
