package unnamed;

import android.content.res.Resources;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Track types: the built-in ones from entries_tipos_track / entries_val_tipos_track plus the
 * user's own, kept in customtrktypes.txt in the data directory as "id|name" lines.
 */
public final class ColorNames {
    public static final String CUSTOM_FILE = "customtrktypes.txt";
    public static final int[] defaultIcons = {R.drawable.status_track_l};
    private static List<TrackTypeEntry> types;

    private ColorNames() {
    }

    public static final class TrackTypeEntry {
        public final int id;
        public final String name;
        public final int icon;

        public TrackTypeEntry(int id, String name, int icon) {
            this.id = id;
            this.name = name;
            this.icon = icon;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** Reads the built-in types and then the custom file; a bad custom line is skipped. */
    public static synchronized void load() {
        List<TrackTypeEntry> list = new ArrayList<>();
        Resources res = Aplicacion.instance.getResources();
        String[] names = res.getStringArray(R.array.entries_tipos_track);
        String[] ids = res.getStringArray(R.array.entries_val_tipos_track);
        for (int i = 0; i < names.length && i < ids.length; i++) {
            list.add(new TrackTypeEntry(Integer.parseInt(ids[i].trim()), names[i], 0));
        }
        File f = customFile();
        if (f != null && f.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    int sep = line.indexOf('|');
                    if (sep <= 0) continue;
                    try {
                        int id = Integer.parseInt(line.substring(0, sep).trim());
                        String name = line.substring(sep + 1).trim();
                        if (!name.isEmpty()) list.add(new TrackTypeEntry(id, name, 0));
                    } catch (NumberFormatException ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        }
        types = list;
    }

    private static File customFile() {
        if (Aplicacion.instance == null || Aplicacion.instance.config == null || Aplicacion.instance.config.dataDir == null) return null;
        return new File(Aplicacion.instance.config.dataDir, CUSTOM_FILE);
    }

    /** Drops the cached list; the next read loads it again. */
    public static synchronized void invalidate() {
        types = null;
    }

    public static synchronized List<TrackTypeEntry> getTrackTypes() {
        if (types == null) load();
        return types;
    }

    /** Writes the given custom types, one "id|name" a line. */
    public static void save(File file, List<?> entries) {
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            for (Object o : entries) {
                TrackTypeEntry e = (TrackTypeEntry) o;
                w.write(e.id + "|" + e.name + "\n");
            }
        } catch (IOException ignored) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    /** The id of the type with that name (case ignored); 0 when there is none. */
    public static int fromName(String name) {
        if (name != null) {
            String n = name.trim();
            for (TrackTypeEntry e : getTrackTypes()) {
                if (e.name.equalsIgnoreCase(n)) return e.id;
            }
        }
        return 0;
    }

    /** The name of the type with that id, or the first type's name when the id is unknown. */
    public static String nameOf(int id) {
        List<TrackTypeEntry> list = getTrackTypes();
        for (TrackTypeEntry e : list) {
            if (e.id == id) return e.name;
        }
        return list.isEmpty() ? "" : list.get(0).name;
    }

    public static String typeName(int id) {
        return nameOf(id);
    }

    /** A preference value is a type name, or a number kept by older versions. */
    public static int parseType(String value) {
        if (value == null) return 0;
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return fromName(value);
        }
    }
}
