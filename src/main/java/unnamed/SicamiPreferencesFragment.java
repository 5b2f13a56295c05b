/*
 * Intro page with two preference-backed checkboxes and a button that opens a preferences screen.
 * onCreateView reads the auto_integration string and the full_sync_sica flag into the boxes,
 * enabling them only when the app has an account. onPause writes the boxes back, adding or
 * stripping the integration tag in the comma-separated auto_integration list.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmapsbeta.R;

public class SicamiPreferencesFragment extends IntroPageFragment {
	public CheckBox upCheckBox;
	public CheckBox syncCheckBox;

	public static SicamiPreferencesFragment newInstance() {
		SicamiPreferencesFragment fragment = new SicamiPreferencesFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public View
	onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_conf8, null);
		SharedPreferences shPref = PreferenceStore.getPreferences( Aplicacion.instance.config.preferencesName );
		String autoInt = shPref.getString("auto_integration", "").trim();
		upCheckBox = (CheckBox) view.findViewById(R.id.cb_up);
        upCheckBox.setEnabled(Aplicacion.instance.hasAccount());
		// The box is checked when the trimmed list contains the tag as a substring, wherever it
		// appears.
		upCheckBox.setChecked(autoInt.contains("SICAMI"));
        syncCheckBox = (CheckBox) view.findViewById(R.id.cb_sync);
        syncCheckBox.setEnabled(Aplicacion.instance.hasAccount());
        syncCheckBox.setChecked(shPref.getBoolean("full_sync_sica", false));

		imageUrl = "https://app.example/appimages/sicami_ss.png";

		Button b =  (Button) view.findViewById(R.id.go_inte);
		b.setOnClickListener( this::openPreferences );
		// When the config hides integration, the button and its label are removed from the layout.
		if(Aplicacion.instance.config.hideIntegration){
			b.setVisibility(View.GONE);
			view.findViewById(R.id.tv_inte).setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onPause(){
		super.onPause();
        SharedPreferences shPref = PreferenceStore.getPreferences( Aplicacion.instance.config.preferencesName );
		// The null checks cover a pause that comes before onCreateView has assigned the boxes.
		if(upCheckBox!=null) {
			String autoInt = shPref.getString("auto_integration", "").trim();

			if (upCheckBox.isChecked()) {
				if (!autoInt.contains("SICAMI")) {
					// Prepends the entry with a " , " separator; for example, an existing list A
					// becomes the entry followed by " , A", and an empty list gets the entry
					// alone.
					autoInt = "OruxMaps/SICAMI" + ( (!autoInt.isEmpty()) ? " , ": "") + autoInt;
					shPref.edit().putString("auto_integration", autoInt).apply();
				}
			} else {
				String[] list = autoInt.split(",");
				StringBuilder sb = new StringBuilder();
				for (String item : list) {
					String txt = item.trim();
					if (txt.contains("SICAMI")) continue;
					sb.append(txt).append(" , ");
				}
				// Drops the trailing " , " appended after the last kept item; for example, items A
				// and a tagged one leave "A".
				String newStr = (sb.length() > 0) ? sb.substring(0, sb.length() - 3) : "";
				shPref.edit().putString("auto_integration", newStr).apply();
			}
		}
		if(syncCheckBox!=null) {
            shPref.edit().putBoolean("full_sync_sica", syncCheckBox.isChecked()).apply();
        }

	}

	public void openPreferences(View v) {
		Intent i = new Intent(getActivity(), ActivityPreferencesXML2.class);
		i.setAction("com.oruxmaps.prefs.PREFS_9");
		startActivity(i);
	}

}
