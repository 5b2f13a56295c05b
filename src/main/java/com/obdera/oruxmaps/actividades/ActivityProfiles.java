package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.utilidades.PrefManager;
import com.obdera.oruxmaps.workers.DownloadWorker;
import com.obdera.oruxmapsbeta.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.PreferenceStore;

/**
 * Settings profiles. A profile is a preferences file ("om_profile_" + its name) holding a copy of
 * the settings. The profile in use is config.placeholder, the file the settings screens edit and
 * AppPreferencesLoader reads (null: the default file). The first row is the default settings, then
 * the profiles; a tap switches to one and closes the screen, a long tap on a profile deletes it,
 * the button saves the current settings as a new profile, the other downloads a profile file
 * (DownloadWorker, type PROFILE: ProfileImporter stores it as a profile). Started by the settings'
 * root screen (pref_pref_perfil), ActivityPreferencesXML and ActivityMap.
 */
public class ActivityProfiles extends MiSherlockFragmentActivity {

    public static final String PREFIX = "om_profile_";

    private ListView list;
    private final List<String> names = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        Button save = new Button(this);
        save.setText(R.string.profile_save);
        save.setOnClickListener(v -> askName());
        content.addView(save);
        Button load = new Button(this);
        load.setText(R.string.profile_import);
        load.setOnClickListener(v -> askAddress());
        content.addView(load);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        content.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
        list.setOnItemClickListener((parent, view, position, id) -> {
            switchProfile(position == 0 ? null : names.get(position - 1));
            setResult(RESULT_OK);
            finish();
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            if (position == 0) return false;
            final String name = names.get(position - 1);
            new AlertDialog.Builder(this).setMessage(getString(R.string.profile_delete, name))
                    .setPositiveButton(R.string.yes, (d, w) -> {
                        deleteProfile(name);
                        fill();
                    })
                    .setNegativeButton(R.string.no, null).show();
            return true;
        });
        fill();
    }

    private void fill() {
        names.clear();
        names.addAll(listProfiles());
        ArrayList<String> rows = new ArrayList<>();
        rows.add(getString(R.string.profile_default));
        rows.addAll(names);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, rows));
        String current = Aplicacion.instance.config.placeholder;
        int checked = current != null && current.startsWith(PREFIX) ? names.indexOf(current.substring(PREFIX.length())) + 1 : 0;
        list.setItemChecked(checked, true);
    }

    private void askName() {
        final EditText name = new EditText(this);
        name.setHint(R.string.profile_name);
        new AlertDialog.Builder(this).setTitle(R.string.profile_save).setView(name)
                .setPositiveButton(R.string.ok, (d, w) -> {
                    if (saveProfile(name.getText().toString().trim())) fill();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void askAddress() {
        final EditText url = new EditText(this);
        url.setHint(R.string.profile_url);
        new AlertDialog.Builder(this).setTitle(R.string.profile_import).setView(url)
                .setPositiveButton(R.string.ok, (d, w) -> DownloadWorker.enqueue(url.getText().toString().trim(),
                        DownloadWorker.DownloadType.PROFILE.code, null, null, false))
                .setNegativeButton(R.string.cancel, null).show();
    }

    /** The saved profiles, by name. */
    public static List<String> listProfiles() {
        List<String> res = new ArrayList<>();
        File[] files = new File(Aplicacion.instance.getApplicationInfo().dataDir, "shared_prefs").listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName();
                if (n.startsWith(PREFIX) && n.endsWith(".xml")) res.add(n.substring(PREFIX.length(), n.length() - 4));
            }
        }
        Collections.sort(res, String.CASE_INSENSITIVE_ORDER);
        return res;
    }

    /** Copies the settings in use into the profile called name (replacing one of that name); false for an empty name. */
    public static boolean saveProfile(String name) {
        if (name == null || name.isEmpty()) return false;
        return PrefManager.putAll(Aplicacion.instance.getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE).edit().clear(),
                PreferenceStore.getPreferences(Aplicacion.instance.config.placeholder).getAll()).commit();
    }

    /** Makes the profile called name (null: the default settings) the one in use and reloads the settings. */
    public static void switchProfile(String name) {
        Aplicacion.instance.config.placeholder = name == null ? null : PREFIX + name;
        AppStatus st = AppStatus.getInstance();
        if (st != null) st.perfilActual = Aplicacion.instance.config.placeholder;
        PreferenceStore.refresh();
    }

    /** Deletes the profile called name; the default settings are used again if it was in use. */
    public static void deleteProfile(String name) {
        if ((PREFIX + name).equals(Aplicacion.instance.config.placeholder)) switchProfile(null);
        Aplicacion.instance.getSharedPreferences(PREFIX + name, Context.MODE_PRIVATE).edit().clear().commit();
        Aplicacion.instance.deleteSharedPreferences(PREFIX + name);
    }
}
