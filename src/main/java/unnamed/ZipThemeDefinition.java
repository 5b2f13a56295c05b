package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme inside a zip archive (the entry's folder is its resource folder).
 */
public class ZipThemeDefinition implements ThemeDefinition {

    public final String entry;
    public final ZipUtils zip;
    public final RenderThemeMenuCallback callback;

    public ZipThemeDefinition(String entry, ZipUtils zip, RenderThemeMenuCallback callback) throws IOException {
        String e = entry.startsWith("/") ? entry.substring(1) : entry;
        if (zip.open(e) == null) {
            throw new IOException("no theme " + entry + " in the archive");
        }
        this.entry = e;
        this.zip = zip;
        this.callback = callback;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IOException {
        return zip.open(entry);
    }

    @Override
    public String getRelativePathPrefix() {
        return entry.contains("/") ? entry.substring(0, entry.lastIndexOf('/') + 1) : "";
    }

    @Override
    public RenderThemeMenuCallback getMenuCallback() {
        return callback;
    }
}
