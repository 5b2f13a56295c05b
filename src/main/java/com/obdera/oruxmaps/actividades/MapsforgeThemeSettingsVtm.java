/*
 * Lets the user choose one style of the render theme menu passed in the launching intent and
 * switch that style's child layers on or off, using the Vtm menu and style types. A preference
 * fragment inside the activity reads the menu and the theme path from intent extras, fills a list
 * of available styles, and rebuilds the layer checkboxes after each style change. Every edit marks
 * the activity changed through setChanged, and the back key or up button then returns RESULT_OK,
 * otherwise RESULT_CANCELED.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.Map;

import unnamed.LocaleWrapper;
import unnamed.MapThemeManager;
import unnamed.VtmRenderThemeMenu;
import unnamed.VtmRenderThemeStyle;
import unnamed.ViewUnbinder;

public class MapsforgeThemeSettingsVtm extends MiSherlockFragmentActivity {

	/**
	 * Written only by the fragment's listeners when something is edited; read on exit to choose
	 * the result code.
	 */
	public boolean changed;

	@Override
	public void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleWrapper.wrap(newBase));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, (aplicacion.config.isLightTheme ? R.style.AppThemeActionBarLightNoBackgroud : R.style.AppThemeActionBarNoBackground));
		setContentView(R.layout.activity_preferences);
		findViewById(R.id.title).setVisibility(View.GONE);
		setActionBar();

		// The fragment takes its menu and theme path from this activity's intent extras.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content2, new MyPreferenceFragment(), "frg").commit();
	}

	@Override
	public void onDestroy() {
		ViewUnbinder.unbind(
				findViewById(android.R.id.content));
		super.onDestroy();
	}

	/**
	 * Static so fragment listeners can mark the held host as changed.
	 */
	public static void setChanged(MapsforgeThemeSettingsVtm activity, boolean changed) {
		activity.changed = changed;
	}

	////////////////////////////////////
	// Fragment for Theme Preferences //
	////////////////////////////////////

	public static class MyPreferenceFragment extends PreferenceFragmentCompat {

		/**
		 * Theme file name used as prefix of the style list's key, giving each theme file its own
		 * stored style choice; empty when no usable path exists.
		 */
		private String nombre;
		private VtmRenderThemeMenu renderthemeOptions;
		private MapsforgeThemeSettingsVtm mActivity;
		private ListPreference baseLayerPreference;
		private PreferenceScreen renderthemeMenu;
		private String language;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		}

		/**
		 * Gives null while detached, or after a message and finishing the activity when the menu
		 * has no available style.
		 */
		private PreferenceScreen createPreferenceHierarchy(){

			if (mActivity == null) return null;

			renderthemeMenu = getPreferenceManager().createPreferenceScreen(mActivity);
			renderthemeMenu.setIconSpaceReserved(false);

			baseLayerPreference = new ListPreference(mActivity);
			baseLayerPreference.setLayoutResource(R.layout.mi_preference);
			baseLayerPreference.setKey(nombre + renderthemeOptions.getId());
			baseLayerPreference.setTitle(R.string.mf_map_style);
			baseLayerPreference.setSummary("");
			language = Aplicacion.currentLocale.getLanguage();
			// Only the first subtag is kept: "pt-BR" or "pt_BR" becomes "pt".
			language = language.split("[-_]+")[0];
			Map<String, VtmRenderThemeStyle> styleMap = renderthemeOptions.getStyleMap();
			// Counting first sizes the arrays exactly; the fill loop walks the map in the same
			// order, so each label index matches its id.
			int count = 0;
			for (VtmRenderThemeStyle style : styleMap.values()) {
				if (style.isAvailable()) {
					count++;
				}
			}
			if (count == 0) {
				Aplicacion.instance.showMessage(R.string.mf_no_styles , Toast.LENGTH_LONG);
				mActivity.finish();
				return null;
			}
			CharSequence[] entries = new CharSequence[count];
			CharSequence[] entryValues = new CharSequence[count];
			count = 0;
			for (VtmRenderThemeStyle style : styleMap.values()) {
				if (style.isAvailable()) {
					entries[count] = style.getName(language);
					entryValues[count] = style.getId();
					if (entries[count] == null) { // No name: use the id
						entries[count] = entryValues[count];
					}
					count += 1;
				}
			}
			baseLayerPreference.setEntries(entries);
			baseLayerPreference.setEntryValues(entryValues);
			baseLayerPreference.setEnabled(true);
			baseLayerPreference.setPersistent(true);
			baseLayerPreference.setDefaultValue(renderthemeOptions.getDefaultStyleId());
			renderthemeMenu.addPreference(baseLayerPreference);
			// Because the list is already on the screen it has loaded its persisted value or the
			// default, which getValue now returns.
			String savedValue = baseLayerPreference.getValue();
			// Any id in the full map passes, even one of an unavailable style; otherwise the
			// default style's id is used, or the first available entry if that lookup throws.
			if ((savedValue == null) || (renderthemeOptions.getStyleMap().containsKey(savedValue) == false)) {
				try {
					savedValue = renderthemeOptions.getStyle(renderthemeOptions.getDefaultStyleId()).getId();
				} catch (Exception e) {
					savedValue = entryValues[0].toString();
				}
			}
			baseLayerPreference.setValue(savedValue);
			baseLayerPreference.setSummary(baseLayerPreference.getEntry());
			// The new value is stored only after this listener returns true, so the rebuild is
			// posted to see it.
			baseLayerPreference.setOnPreferenceChangeListener((preference, newValue) -> {
				if (mActivity != null) {
					Aplicacion.instance.post(() -> {
						baseLayerPreference.setSummary(baseLayerPreference.getEntry());
						restorePreferenceHierarchy(renderthemeMenu);
					});
					setChanged(mActivity, true);
				}
				return true;
			});
			restorePreferenceHierarchy(renderthemeMenu);
			return renderthemeMenu;
		}

		/**
		 * Rebuilds the screen from scratch: style list, then a check-all box when the selected
		 * style has two or more children, then a checkbox per child.
		 */
		private void restorePreferenceHierarchy(PreferenceScreen root) {

			if (mActivity == null) return;
			root.removeAll();
			root.addPreference(baseLayerPreference);

			String value = baseLayerPreference.getValue();
			if (renderthemeOptions.getStyle(value).getChildren().size() > 1) {
				// Global menu to check all layers
				CheckBoxPreference allCheck = new CheckBoxPreference(mActivity);
				allCheck.setLayoutResource(R.layout.mi_cb_preference);
				// Never saved, so it reappears unchecked after each rebuild.
				allCheck.setPersistent(false);
				allCheck.setTitle(R.string.check_all);
				allCheck.setOnPreferenceChangeListener((preference, newValue) -> {
					int count = root.getPreferenceCount();
					for (int idx = 0; idx < count; idx++) {
						Preference p = root.getPreference(idx);
						// Every checkbox except this one is set; setChecked does not call their
						// listeners, so the change is flagged here.
						if ((p instanceof CheckBoxPreference) && (p != preference)) {
							((CheckBoxPreference)p).setChecked((boolean)newValue);
						}
					}
					setChanged(mActivity, true);
					return true;
				});
				root.addPreference(allCheck);
			}

			for (VtmRenderThemeStyle renderStyle : renderthemeOptions.getStyle(value).getChildren()) {
				CheckBoxPreference cb = new CheckBoxPreference(mActivity);
				cb.setIconSpaceReserved(false);
				// The child id is the shared storage key, so equal ids share one stored value.
				cb.setKey(renderStyle.getId());
				cb.setPersistent(true);
				cb.setTitle(renderStyle.getName(language));
				// The style's default checked state applies only when the fragment's screen has no
				// preference with this key.
				if (findPreference(renderStyle.getId()) == null) {
					cb.setChecked(renderStyle.isChecked());
				}
				cb.setOnPreferenceChangeListener((preference, newValue) -> {
					setChanged(mActivity, true);
					return true;
				});
				root.addPreference(cb);
			}
		}

		@Override
		public void onAttach(@NonNull Context context) {
			super.onAttach(context);
			// Only a host of this activity type is kept; the fragment's onCreate depends on it.
			if (context instanceof MapsforgeThemeSettingsVtm) {
				mActivity = (MapsforgeThemeSettingsVtm)context;
			}
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			nombre = "";
			// Assumes onAttach stored the host; mActivity would be null otherwise.
			renderthemeOptions = (VtmRenderThemeMenu) mActivity.getIntent().getSerializableExtra("renderthememenu");
			if (renderthemeOptions != null) {
				MapThemeManager.ThemeEntry themeEntry = (MapThemeManager.ThemeEntry) mActivity.getIntent().getSerializableExtra("map_theme");
				if (themeEntry != null) {
					if (themeEntry.path != null) {
						if (themeEntry.path.startsWith("zip://")) {
							nombre = themeEntry.path.substring(themeEntry.path.lastIndexOf("/") + 1);
						} else {
							final File file = new File(themeEntry.path);
							if (file.exists()) {
								nombre = file.getName();
							}
						}
					}
				}
				// The extension is dropped for the title, "alpine.zip" giving "alpine"; names
				// without a dot, or starting with one, stay whole.
				int idx = nombre.lastIndexOf(".");
				mActivity.setActionBar(idx > 0 ? nombre.substring(0, idx) : nombre);
				// Receives null when the builder gave up and the activity is finishing.
				setPreferenceScreen(createPreferenceHierarchy());

			} else {
				Aplicacion.instance.showMessage(R.string.mf_no_styles , Toast.LENGTH_LONG);
				mActivity.finish();
			}
		}

		@Override
		public void onDetach() {
			super.onDetach();
			// Cleared so later listeners and posted rebuilds see no host and do nothing.
			mActivity = null;
		}

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// RESULT_OK only when an edit set the flag.
			setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(changed ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
				finish();
				return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}
