package unnamed;

import java.io.File;

/**
 * The folder of the elevation (HGT) files.
 */
public class DemFolder {

    public final File folder;

    public DemFolder(File folder) {
        this.folder = folder;
    }

    /** The HGT files of the folder. */
    public File[] files() {
        File[] f = folder.listFiles((d, n) -> n.toLowerCase(java.util.Locale.US).endsWith(".hgt"));
        return f == null ? new File[0] : f;
    }
}
