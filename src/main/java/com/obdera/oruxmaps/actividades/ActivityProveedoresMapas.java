package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.Constants;
import unnamed.PreferenceStore;

/**
 * Screen of the map providers, opened from the map options dialog (MapSourceDialogs, "other"
 * button): the provider folders (each with its page and its onlinemapsources.xml and/or
 * wms_services.xml) are listed, and a tap opens the provider's page (ActivityMapProviderInfo),
 * where its sources are taken into the map lists or left out again (__incorporados,
 * __wmsincorporados). It returns no result: the caller refreshes its lists when it comes back.
 */
public class ActivityProveedoresMapas extends MiSherlockFragmentActivity {

    public static final int REQUEST_INFO = 1;

    public final ArrayList<File> providers = new ArrayList<>();

    /** The folder of the provider folders. */
    public static File providersDir() {
        return new File(new File(Aplicacion.instance.getAppDirectory(), Constants.CONFIG_DIR), "customonlinemaps");
    }

    /**
     * The files named fileName of the provider folders listed under key ("__incorporados" for
     * onlinemapsources.xml, "__wmsincorporados" for wms_services.xml), for the lists of maps.
     */
    public static List<File> incorporated(String key, String fileName) {
        List<File> files = new ArrayList<>();
        for (String dir : PreferenceStore.get().getString(key, "").split(";")) {
            File f = new File(new File(providersDir(), dir), fileName);
            if (!dir.isEmpty() && f.isFile()) files.add(f);
        }
        return files;
    }

    /** The provider's page: its first .html file, else its first source file. */
    public static File page(File provider) {
        File[] files = provider.listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName().toLowerCase(java.util.Locale.ROOT);
            if (n.endsWith(".html") || n.endsWith(".htm")) return f;
        }
        for (String n : new String[]{"onlinemapsources.xml", "wms_services.xml"}) {
            if (new File(provider, n).exists()) return new File(provider, n);
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        ListView list = new ListView(this);
        setContentView(list);
        setActionBar();
        File[] dirs = providersDir().listFiles(File::isDirectory);
        ArrayList<String> names = new ArrayList<>();
        if (dirs != null) {
            Arrays.sort(dirs);
            for (File d : dirs) {
                if (page(d) == null) continue;
                providers.add(d);
                names.add(d.getName());
            }
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> startActivityForResult(new Intent(this, ActivityMapProviderInfo.class)
                .putExtra("url", "file://" + page(providers.get(position)).getAbsolutePath()), REQUEST_INFO));
    }

    /** Back from a provider's page: the map lists are read again with its sources in or out. */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_INFO) {
            aplicacion.getWorkerExecutor().execute(() -> aplicacion.dataStore.reloadMaps());
        }
    }
}
