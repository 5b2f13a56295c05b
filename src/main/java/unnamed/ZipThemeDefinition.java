/*
 * Serves a render theme held as an entry of an in-memory zip: the constructor checks the entry
 * exists, and the theme and its symbols are opened from the same archive.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

/**
 * A render theme inside a zip archive (the entry's folder is its resource folder).
 */
public class ZipThemeDefinition implements ThemeDefinition {

    public final String entry;
    public final ZipUtils zip;
    public final RenderThemeMenuCallback callback;

    public ZipThemeDefinition(String entry, ZipUtils zip, RenderThemeMenuCallback callback) throws IOException {
        // The entry is kept without a leading slash, so "/themes/a.xml" is stored and looked up as
        // "themes/a.xml".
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
        // For "themes/a.xml" the prefix is "themes/"; an entry at the archive root gets "".
        return entry.contains("/") ? entry.substring(0, entry.lastIndexOf('/') + 1) : "";
    }

    @Override
    public RenderThemeMenuCallback getMenuCallback() {
        return callback;
    }

    /** Symbols and patterns are entries of the archive, relative to the theme's folder. */
    @Override
    public XmlThemeResourceProvider getResourceProvider() {
        return (relativePath, source) -> {
            // "file:/img/x.png" resolves to "img/x.png" from the archive root, while "x.png"
            // becomes prefix plus "x.png"; an absent entry gives null.
            String name = source.startsWith("file:") ? source.substring(5) : source;
            name = name.startsWith("/") ? name.substring(1) : getRelativePathPrefix() + name;
            return zip.open(name);
        };
    }
}
