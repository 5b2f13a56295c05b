/*
 * Lets the user stack up to four map layers into one composite map and save it. initViews fills
 * the map spinner with the stored WMTS, WMS, online and online Mapsforge sources, followed by the
 * inherited overlay sources. Picking a map refills both zoom spinners with that map's levels. Each
 * add appends to four parallel lists (sources, opacities, flags, zoom suffixes), which stay
 * index-aligned through add, remove and clear. buildComposite turns those lists into arrays for an
 * ExtendedMapItem, and saving writes it to the map database on the background executor before
 * finishing the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.util.ArrayList;

import unnamed.AppConstants;
import unnamed.DrawableUtils;
import unnamed.ExtendedMapItem;
import unnamed.FormatSpinnerAdapter;
import unnamed.HttpMapSource;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.TextListAdapter;

public class ActivityCompositeCreationImpl extends ActivityCompositeCreation {

	public FormatSpinnerAdapter sourceSpinner;
	public FormatSpinnerAdapter zoomSpinner;
	public FormatSpinnerAdapter secondZoomSpinner;
	public SeekBar transparencySeekBar;
	public CheckBox multiCheckBox;
	public TextView transpText;
	/**
	 * Opacity for the next layer, set from the seek bar as progress/100 and reset to 1 after each
	 * add.
	 */
	public float opacity =1;

	/**
	 * Spinner model: index i is the map shown at spinner position i, with filtered sites first and
	 * overlays after, so spinner positions index straight into this list.
	 */
	public final ArrayList<MapSource> sources = new ArrayList<>();
	/**
	 * Only the filtered sites, without overlays; handed with overlaySources to the ExtendedMapItem
	 * constructor.
	 */
	public final ArrayList<MapSource> ownSources = new ArrayList<>();
	/**
	 * Chosen layers in add order; opacities, flags and suffixes hold one entry per layer at the
	 * same index, so every change must touch all four lists together.
	 */
	public final ArrayList<MapSource> selectedSources = new ArrayList<>();
	public final ArrayList<Float> opacities = new ArrayList<>();
	public final ArrayList<Boolean> flags = new ArrayList<>();
	public final ArrayList<String> suffixes = new ArrayList<>();

	@Override
	public void initViews() {
		multiCheckBox = findViewById(R.id.cb_multi);
		Button button1 = findViewById(R.id.button1);
		Button button2 = findViewById(R.id.button3);
		transpText =findViewById(R.id.Et_transp);

		ArrayList<MapSource> sitesList = new ArrayList<>();
		sitesList.addAll(Aplicacion.instance.dataStore.getOnlineMaps().toList());
		sitesList.addAll(Aplicacion.instance.dataStore.getCustomMaps().toList());
		sitesList.addAll(Aplicacion.instance.dataStore.getMapsforgeMaps().toList());
		ArrayList<String> sitesNames = new ArrayList<>();
		// Keeps only WMTS, WMS, online and online Mapsforge layers; other stored maps never reach
		// the spinner.
		for(MapSource site:sitesList){
			if(site.getType().equals(MapSource.LayerKind.WMTS) || site.getType().equals(MapSource.LayerKind.WMS)
					|| site.getType().equals(MapSource.LayerKind.ONLINE) || site.getType().equals(MapSource.LayerKind.MAPSFORGE_ONLINE)){
				sitesNames.add(site.getDisplayName());
				sources.add(site);
				ownSources.add(site);
			}
		}
		sources.addAll(overlaySources);
		// Positions below onlineMapsSize are own sites and the rest are overlays; e.g. 5 sites and
		// 2 overlays give positions 0-4 and 5-6, with overlay i at 5+i.
		int onlineMapsSize = sitesNames.size();
		int overlaysSize = overlaySources.size();
		int allSize = sitesNames.size()+ overlaysSize;
		String[] sitesNameString = new String[allSize];
		for (int i=0;i<sitesNames.size();i++){
			sitesNameString[i]=sitesNames.get(i) ;
		}
		for (int i=sitesNames.size();i<allSize;i++){
			sitesNameString[i]=overlaySources.get(i - onlineMapsSize).getDisplayName() ;
		}
		// spinner de mapas
		sourceSpinner = new FormatSpinnerAdapter(findViewById(R.id.Sp_ns), new String [0], 0);
		// spinner de niveles de zoom
		zoomSpinner = new FormatSpinnerAdapter(findViewById(R.id.Sp_z0), new String [0], 0);
		// spinner de niveles de zoom, segundo mapa
		secondZoomSpinner = new FormatSpinnerAdapter(findViewById(R.id.Sp_z1), new String [0], 0);
		sourceSpinner.setAdapter(new TextListAdapter(this,sitesNameString) {
			@Override
			public View getView(int position, View convertView, @NonNull ViewGroup parent) {
				if (convertView==null) {
					convertView = View.inflate(ActivityCompositeCreationImpl.this, R.layout.myspinnertextview2, null);
				}
				TextView tv = (TextView) convertView;
				tv.setText(sitesNameString[position]);
				// Overlay entries get a different icon from own sites, both tinted with the
				// configured alpha.
				tv.setCompoundDrawablesRelativeWithIntrinsicBounds(DrawableUtils.getTintedDrawable(position >= onlineMapsSize ? R.drawable.botones_mapas
						: R.drawable.maps_online, ActivityCompositeCreationImpl.this.aplicacion.config.alpha),
						null, null, null);
				return convertView;
			}
		});
		sourceSpinner.setOnItemSelected(ActivityCompositeCreationImpl.this::onFirstSpinnerSelected);
		transparencySeekBar = findViewById(R.id.seekBar);
		// Starts fully opaque, matching the initial opacity of 1.
		transparencySeekBar.setProgress(100);
		transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// E.g. progress 50 gives opacity 0.5, shown with one decimal as 0.5.
				opacity =progress /100f ;
				transpText.setText(String.format(Aplicacion.systemLocale,"%.1f",opacity));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});



		button1.setOnClickListener(ActivityCompositeCreationImpl.this::onAddClicked);
		button2.setOnClickListener(ActivityCompositeCreationImpl.this::onRemoveClicked);
	}

	/**
	 * Fills both zoom spinners with the selected map's item values. The first starts at the first
	 * level and the second at the last, so by default the range spans every listed level. A map
	 * with no items leaves both lists empty.
	 */
	public final void onFirstSpinnerSelected(final int position){
		MapSource site = sources.get(position);

		String[] mcZoomLevels = new String[site.items.length];
		for (int index = 0; index < site.items.length; index++) {
			mcZoomLevels[index] = String.valueOf(site.items[index].value);
		}
		ArrayAdapter<String> zoomSpinnerAdapter = new ArrayAdapter<>(this, R.layout.myspinnertextview, mcZoomLevels);
		zoomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		zoomSpinner.setAdapter(new TextListAdapter(this,mcZoomLevels));
		zoomSpinner.setSelection(0);
		secondZoomSpinner.setAdapter(new TextListAdapter(this,mcZoomLevels));
		secondZoomSpinner.setSelection(mcZoomLevels.length-1);

	}


	public final void onAddClicked(final View v) {
		this.addLayer();
	}

	public final void onRemoveClicked(final View v) {
		this.removeLastLayer();
	}

	private void addLayer() {
		// Caps the composite at four layers.
		if (this.selectedSources.size() == 4) {
			safeToast(R.string.err_max_layers, 3);
		} else {
			int mapPosition = this.sourceSpinner.getSelectedPosition();
			// Returns silently when the map spinner has no valid selection.
			if (mapPosition < 0 || mapPosition >= this.sources.size()) {
				return;
			}

			MapSource mapSource = this.sources.get(mapPosition);

			// A map already in the stack is ignored without a message.
			if (this.selectedSources.contains(mapSource)) {
				return;
			}

			// Each new layer must be compatible with the first selected layer, and countCompatible
			// must find at least one match among the selected ones. Otherwise a message is shown
			// and nothing is added.
			if (!this.selectedSources.isEmpty()) {
				MapSource firstSource = this.selectedSources.get(0);
				if(!firstSource.isCompatibleWith(mapSource)){
					Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_overlap,firstSource.getName(),mapSource.getName()),Toast.LENGTH_LONG, 3);
					return;
				}
				if(MapSource.countCompatible(selectedSources,mapSource) == 0){
					Aplicacion.instance.showMessage(R.string.incomp_size,Toast.LENGTH_LONG, 2);
					return;
				}
			}
			// opacity is kept within [0, 1]
			float opacityForSource = this.opacity;
			if(opacityForSource >1) opacityForSource = 1;
			else if (opacityForSource <0) opacityForSource = 0;
			// Opacity, multi flag, source and suffix are appended in one pass so the four lists
			// stay the same length.
			opacities.add(opacityForSource);

			flags.add(multiCheckBox.isChecked());

				this.selectedSources.add(mapSource);
				// Records the chosen zoom range as first-second, e.g. "5-18".
				this.suffixes.add(this.zoomSpinner.getSelectedText()+"-"+this.secondZoomSpinner.getSelectedText());
			// Puts the controls back so the next layer starts unchecked and fully opaque.
			multiCheckBox.setChecked(false);
			opacity = 1;
			transpText.setText(String.format(Aplicacion.systemLocale,"%.1f",1f));
			transparencySeekBar.setProgress(100);
			this.refreshSelection();
			this.updateMapsText();
		}
	}

	/**
	 * Undoes the last add by dropping the final entry of each parallel list; does nothing when no
	 * layer is selected.
	 */
	public final void removeLastLayer() {
		if (!this.selectedSources.isEmpty()) {
			this.selectedSources.remove(this.selectedSources.size() - 1);
			this.opacities.remove(this.opacities.size() - 1);
			this.flags.remove(this.flags.size() - 1);
			this.suffixes.remove(this.suffixes.size() - 1);
			this.refreshSelection();
			this.updateMapsText();
		}
	}

	@Override
	public void onClearClicked() {
		this.selectedSources.clear();
		this.opacities.clear();
		this.flags.clear();
		this.suffixes.clear();
		this.refreshSelection();
		this.updateMapsText();
	}

	/**
	 * Lists layers newest first, because each entry is inserted at the front with a leading
	 * newline, and the newline before the top entry is then removed. E.g. A at 1.0, then B at 0.5
	 * with the flag set, gives "B (0.5*)" above "A (1.0)". The hint view is shown only while no
	 * layer is selected.
	 */
	public final void updateMapsText() {
		StringBuilder sb = new StringBuilder();
		int index = 0;
		for (MapSource mapSource : this.selectedSources) {
			sb.insert(0, "\n" + mapSource.getDisplayName() + " (" + this.opacities.get(index) + (this.flags.get(index) ? "*":"")+ ")");
			index ++;
		}
		if (sb.length() > 0) {
			sb.deleteCharAt(0);
		}
		((TextView) this.findViewById(R.id.Tv_mapas)).setText(sb.toString());
		this.findViewById(R.id.view).setVisibility(this.selectedSources.isEmpty()?View.VISIBLE:View.GONE);
	}

	@Override
	public void onSaveClicked(){
		String iname;
		iname = ((EditText)findViewById(R.id.Et_mapname)).getText().toString();
		// Checks in order for a duplicate name (looked up with the "MxM: " prefix), an empty name
		// and no layers. Each failure shows a message and leaves the activity open.
		if(Aplicacion.instance.dataStore.findMapByName("MxM: " + iname) != null){
			Aplicacion.instance.showToastMessage(Aplicacion.instance.getString(R.string.err_map_exist),Toast.LENGTH_LONG, 3);
			return;
		}
		if(iname.isEmpty()){
			this.aplicacion.showMessage(R.string.err_noname,Toast.LENGTH_LONG, 3);
			return;
		}
		if (this.selectedSources.isEmpty()) {
			this.aplicacion.showMessage(R.string.err_masunmapa,Toast.LENGTH_LONG, 3);
			return;
		}
		final ExtendedMapItem cms = (ExtendedMapItem)buildComposite();
		if (cms != null && !cms.getItems().isEmpty()) {
			cms.setName(iname);
			displayProgressDialog(getString(R.string.proceso_largo), null, false);
			// The database work runs off the UI thread; saveComposite dismisses the progress
			// dialog shown just before.
			Aplicacion.instance.mainExecutor.submit(() -> saveComposite(cms));
		} else {
			this.aplicacion.showMessage(R.string.err_masunmapa,Toast.LENGTH_LONG, 3);
		}
	}


	/**
	 * Runs on the executor. Sets RESULT_OK when the insert succeeds and RESULT_CANCELED on any
	 * exception. Either way the activity finishes, the database is closed, the database is
	 * exported, and the progress dialog is dismissed on the UI thread.
	 */
	public final void saveComposite(ExtendedMapItem cms) {
		MapDatabase mdb = MapDatabase.getInstance().open();
		try {
			mdb.beginTransaction();
			mdb.insertComposite(cms);
			Aplicacion.instance.dataStore.notifyChange(4);
			setResult(RESULT_OK);
			finish();
		} catch (Exception e) {
			setResult(RESULT_CANCELED);
			finish();
		} finally {
			mdb.close();
		}
		MapDatabase.exportDatabase(Aplicacion.instance.getAppDirectory() + AppConstants.DB_DIR, ".", true,false, false);
		runOnUiThread(this::dismissProgress);
	}

	/**
	 * Returns null when no layer is selected or when the built item has no items or no vertices;
	 * onSaveClicked treats null as having no maps.
	 */
	@Override
	public MapSource buildComposite() {
		if (this.selectedSources.isEmpty())
			return null;


		final String name = getString(R.string.composite);
		int size = this.selectedSources.size();
		long[] ids = new long[size];
		MapSource.LayerKind[] kinds = new MapSource.LayerKind[size];
		String[] urls = new String[this.selectedSources.size()];

		for (int i = 0; i < size; i++) {
			MapSource ms = this.selectedSources.get(i);
			// HTTP sources are referenced by id and kind and all others by file name. The unused
			// slots for that layer keep 0 or null.
			if (ms instanceof HttpMapSource) {
				ids[i] = ms.getId();
				kinds[i] = ms.getType();
			} else
				urls[i] = ms.getFileName();
		}

		// Copies the boxed lists into primitive arrays in layer order for the ExtendedMapItem
		// constructor.
		int opacitiesSize = opacities.size();
		float[] opacities1= new float[opacitiesSize];
		int flagsSize = flags.size();
		boolean[] flags1 = new boolean[flagsSize];

		for(int i = 0;i < opacitiesSize;i++){
			opacities1[i] = opacities.get(i);
		}

		for(int i = 0;i < flagsSize;i++){
			flags1[i] = flags.get(i);
		}
		// Suffixes stay null when the list is empty.
		String[] suffixes1 = null;
		if (!suffixes.isEmpty()) {
			suffixes1 = new String[suffixes.size()];
			suffixes.toArray( suffixes1);
		}

		ExtendedMapItem cms = new ExtendedMapItem(ownSources, overlaySources, name, ids, kinds, urls, opacities1, flags1, suffixes1);
		if (cms.countItems() <= 0||cms.getItems().isEmpty()||cms.vertices == null||cms.vertices.length <= 0) {
			cms = null;
		}
		return cms;
	}
	/**
	 * Leaves the dialog alone once the activity is destroyed or finishing.
	 */
	public final void dismissProgress(){
		if(destroyed||isFinishing())
			return;
		dismissProgressDialog();
	}
}
