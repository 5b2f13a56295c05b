package unnamed;

import android.content.ComponentCallbacks2;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The render themes for vector maps: the built-in VTM themes ("vtm-..." paths) and the theme files
 * found in the map styles folder (.xml files, and .xml entries of .zip files as
 * "zip://zipPath/entry"). The chosen theme is kept in the preferences.
 */
public class MapThemeManager {

    /** One theme: its display name and path. */
    public static class ThemeEntry implements Serializable {
        public final String name;
        public final String path;

        public ThemeEntry(String name, String path) {
            this.name = name;
            this.path = path;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static final String ORUX_GP_THEME = "vtm-oruxgp";
    public static final String[] BUILT_IN = {ORUX_GP_THEME, "vtm-default", "vtm-openmaptiles", "vtm-osmarender", "vtm-tronrender", "vtm-newtron", "vtm-biker", "vtm-motorider"};

    private static final MapThemeManager instance = new MapThemeManager();
    private static ArrayList<ThemeEntry> themes;
    private static ScheduledExecutorService reloader;

    private MapThemeManager() {
    }

    public static MapThemeManager getInstance() {
        return instance;
    }

    /** Forgets the theme list when memory runs short; it is read again when needed. */
    public void onTrimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            synchronized (MapThemeManager.class) {
                themes = null;
            }
        }
    }

    public static String getOruxGpThemePath() {
        return ORUX_GP_THEME;
    }

    private static String stylesFolder() {
        String dir = Aplicacion.instance.config.name;
        return dir != null ? dir : Aplicacion.instance.getAppDirectory() + AppConstants.DIR_STYLES;
    }

    /** Reads the theme list again (styles folder and built-in themes). */
    public static synchronized void reloadThemes() {
        ArrayList<ThemeEntry> list = new ArrayList<>();
        File[] files = new File(stylesFolder()).listFiles();
        if (files != null) {
            for (File f : files) {
                String n = f.getName().toLowerCase(Locale.US);
                if (n.endsWith(".xml")) {
                    list.add(new ThemeEntry(f.getName().substring(0, f.getName().length() - 4), f.getAbsolutePath()));
                } else if (n.endsWith(".zip")) {
                    try (InputStream in = new FileInputStream(f)) {
                        collectZipEntries(list, in, f.getAbsolutePath(), f.getName());
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        java.util.Set<String> ext = PreferenceStore.getDefault().getStringSet("ext_maps_themes", null);
        if (ext != null) {
            for (String uri : ext) {
                try (InputStream in = Aplicacion.instance.getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
                    collectZipEntries(list, in, uri, android.net.Uri.parse(uri).getLastPathSegment());
                } catch (Exception ignored) {
                }
            }
        }
        themes = list;
    }

    /** Reloads the theme list in the background, once, shortly after the last call. */
    public static synchronized void scheduleReload() {
        if (reloader == null) {
            reloader = Executors.newSingleThreadScheduledExecutor();
        }
        reloader.schedule(MapThemeManager::reloadThemes, 500, TimeUnit.MILLISECONDS);
    }

    /**
     * Adds one entry for every .xml file of the zip stream. A file zip gets "zip://path/entry",
     * a content zip "uri/entry" (the entry name follows the ".zip").
     */
    public static void collectZipEntries(List list, InputStream in, String zipUri, String zipName) throws IOException {
        ZipInputStream zis = new ZipInputStream(in);
        ZipEntry e;
        while ((e = zis.getNextEntry()) != null) {
            String entry = e.getName();
            if (!e.isDirectory() && entry.toLowerCase(Locale.US).endsWith(".xml")) {
                String base = entry.substring(entry.lastIndexOf('/') + 1);
                String path = zipUri.startsWith("content:") ? zipUri + "/" + entry : "zip://" + zipUri + "/" + entry;
                list.add(new ThemeEntry(zipName + ": " + base.substring(0, base.length() - 4), path));
            }
        }
    }

    /**
     * Built-in themes first (withBuiltIn), then the styles folder's themes (withFiles).
     */
    public static synchronized ThemeEntry[] getThemeList(boolean withFiles, boolean withBuiltIn) {
        ArrayList<ThemeEntry> list = new ArrayList<>();
        if (withBuiltIn) {
            for (String b : BUILT_IN) {
                list.add(new ThemeEntry(b.substring(4), b));
            }
        }
        if (withFiles) {
            if (themes == null) {
                reloadThemes();
            }
            list.addAll(themes);
        }
        return list.toArray(new ThemeEntry[0]);
    }

    /** The theme with that path (or name); with fileOnly the built-in ones are not searched. */
    public static ThemeEntry findTheme(String pathOrName, boolean fileOnly) {
        for (ThemeEntry t : getThemeList(true, !fileOnly)) {
            if (t.path.equals(pathOrName) || t.name.equals(pathOrName)) {
                return t;
            }
        }
        return null;
    }

    private static ThemeEntry fromPreference(String key, String def) {
        String path = PreferenceStore.getDefault().getString(key, def);
        ThemeEntry t = path == null ? null : findTheme(path, false);
        return t != null ? t : getDefaultTheme();
    }

    public static ThemeEntry getDefaultTheme() {
        return new ThemeEntry(ORUX_GP_THEME.substring(4), ORUX_GP_THEME);
    }

    /** The theme chosen for the vector map being shown. */
    public static ThemeEntry getCurrentTheme() {
        return fromPreference("mapsforge_theme", ORUX_GP_THEME);
    }

    /** The theme chosen for Mapsforge map files. */
    public static ThemeEntry getMapfileTheme() {
        return fromPreference("mapsforge_file_theme", ORUX_GP_THEME);
    }

    /**
     * The theme chosen for Mapsforge maps. A built-in theme has no file: its entry has a null
     * path, which MapsforgeTileProvider draws with the renderer's own theme.
     */
    public static ThemeEntry getMapStyleTheme() {
        ThemeEntry t = fromPreference("mapsforge_style_theme", ORUX_GP_THEME);
        return t.path.startsWith("vtm-") ? new ThemeEntry(t.name, null) : t;
    }

    /**
     * The theme file behind a path: a built-in theme ("vtm-name", read from the assets
     * "vtm/name.xml"), a "zip://zip/entry" entry, a content zip's "uri/entry" entry, or a plain
     * file.
     */
    public static ThemeType parseTheme(String path) {
        if (path.startsWith("vtm-")) {
            String name = path.substring(4);
            return new ResourceEntry("vtm/" + name + ".xml",
                    (dir, file) -> openQuietly(() -> Aplicacion.instance.getAssets().open(dir + file)), null);
        }
        if (path.startsWith("content:")) {
            int z = path.toLowerCase(Locale.US).indexOf(".zip/") + 4;
            final String zip = path.substring(0, z);
            try (ZipInputStream zis = new ZipInputStream(Aplicacion.instance.getContentResolver().openInputStream(android.net.Uri.parse(zip)))) {
                return new ResourceEntry(path.substring(z + 1), new ZipResourceResolver(zis), null);
            } catch (Exception e) {
                return null;
            }
        }
        if (path.startsWith("zip://")) {
            String rest = path.substring(6);
            int z = rest.toLowerCase(Locale.US).indexOf(".zip/") + 4;
            final String zip = rest.substring(0, z);
            try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zip))) {
                return new ResourceEntry(rest.substring(z + 1), new ZipResourceResolver(zis), null);
            } catch (IOException e) {
                return null;
            }
        }
        return new ResourceEntry(path, (dir, file) -> openQuietly(() -> new FileInputStream(new File(dir, file))), null);
    }

    private interface Opener {
        InputStream open() throws IOException;
    }

    private static InputStream openQuietly(Opener o) {
        try {
            return o.open();
        } catch (IOException e) {
            return null;
        }
    }
}
