package unnamed;

import android.content.res.Resources;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsbeta.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;

/**
 * The table of waypoint types: the built-in ones (arrays entries_tipos_wpt, entries_tipos_wpt_i
 * and entries_val_icon_wpt) and the user's own, read from customwpts.txt in the custom waypoints
 * folder: one type a line, tab-separated id, name, description, image path, vertical anchor,
 * horizontal anchor and form (its line breaks written as "\n"). An unknown id or name gives the
 * default type 1.
 */
public class MarkerTypes {
    public static final int DEFAULT_ID = 1;
    public static final String CUSTOM_FILE = "customwpts.txt";

    public ArrayList<IconEntry> types;

    public MarkerTypes() {
    }

    public synchronized ArrayList<IconEntry> getTypes() {
        if (types == null) {
            types = load();
        }
        return types;
    }

    public synchronized void reset() {
        types = null;
    }

    public void reload() {
        reset();
    }

    public ArrayList<IconEntry> load() {
        ArrayList<IconEntry> list = new ArrayList<>();
        Resources res = Aplicacion.instance.getResources();
        String[] names = res.getStringArray(R.array.entries_tipos_wpt);
        String[] ids = res.getStringArray(R.array.entries_tipos_wpt_i);
        String[] icons = res.getStringArray(R.array.entries_val_icon_wpt);
        for (int i = 0; i < names.length && i < ids.length; i++) {
            list.add(new IconEntry(Integer.parseInt(ids[i].trim()), 1, names[i], null, i < icons.length ? icons[i] : null, 0f, 0.5f));
        }
        String dir = Aplicacion.instance.config.label;
        File file = new File(dir == null ? "" : dir, CUSTOM_FILE);
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split("\t", -1);
                    if (f.length < 6) continue;
                    try {
                        IconEntry entry = new IconEntry(Integer.parseInt(f[0]), 2, f[1], f[2].isEmpty() ? null : f[2],
                                f[3].isEmpty() ? null : f[3], Float.parseFloat(f[4]), Float.parseFloat(f[5]));
                        if (f.length > 6 && !f[6].isEmpty()) {
                            entry.setForm(f[6].replace("\\n", "\n"));
                        }
                        list.add(entry);
                    } catch (NumberFormatException ignored) {
                    }
                }
            } catch (Exception e) {
                // an unreadable file leaves only the built-in types
            }
        }
        if (list.isEmpty()) {
            list.add(new IconEntry(DEFAULT_ID, 1, "Waypoint", null, null, 0f, 0.5f));
        }
        return list;
    }

    /** The type with this id, or the default type. */
    public IconEntry getEntry(int id) {
        ArrayList<IconEntry> list = getTypes();
        IconEntry fallback = list.get(0);
        for (IconEntry e : list) {
            if (e.id == id) return e;
            if (e.id == DEFAULT_ID) fallback = e;
        }
        return fallback;
    }

    public IconEntry byId(int id) {
        return getEntry(id);
    }

    public IconEntry findById(int id) {
        return getEntry(id);
    }

    public IconEntry get(int id) {
        return getEntry(id);
    }

    public IconEntry getById(int id) {
        return getEntry(id);
    }

    public IconEntry getType(int id) {
        return getEntry(id);
    }

    public IconEntry lookup(int id) {
        return getEntry(id);
    }

    /** The type named so (ignoring case), or the default type. */
    public IconEntry byTypeName(String name) {
        for (IconEntry e : getTypes()) {
            if (e.name != null && e.name.equalsIgnoreCase(name)) return e;
        }
        return getEntry(DEFAULT_ID);
    }

    /** The type for a GPX sym, matched by name. */
    public IconEntry bySymbol(String symbol) {
        return byTypeName(symbol == null ? null : symbol.trim());
    }

    public String[] getTypeNames() {
        ArrayList<IconEntry> list = getTypes();
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).name;
        }
        return names;
    }
}
