package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;

/**
 * The icon of an OSM tag: the file key_value.svg (or .png) in the icons folder of the map styles
 * directory, as a file URI; null when there is none.
 */
public class TagFactory {
    public static final String ICONS_FOLDER = "icons";
    public static final String[] EXTENSIONS = {".svg", ".png"};

    public static String iconUri(String key, String value) {
        if (key == null || value == null) return null;
        String styles = Aplicacion.instance.config.name;
        if (styles == null) return null;
        File folder = new File(styles, ICONS_FOLDER);
        String base = (key + "_" + value).toLowerCase().replaceAll("[^a-z0-9_]", "_");
        for (String ext : EXTENSIONS) {
            File f = new File(folder, base + ext);
            if (f.exists()) {
                return "file://" + f.getAbsolutePath();
            }
        }
        return null;
    }

    public static String create(String key, String value) {
        return iconUri(key, value);
    }

    public static String forTag(String key, String value) {
        return iconUri(key, value);
    }
}
