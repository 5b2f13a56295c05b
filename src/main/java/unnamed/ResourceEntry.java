package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource located by a path split into a directory part and a file name.
 */
public class ResourceEntry implements ThemeType {
    public final String directory;
    public final String path;
    public VtmRenderThemeMenuCallback owner;
    public ResourceOpener loader;

    public ResourceEntry(String path, ResourceOpener loader, VtmRenderThemeMenuCallback owner) {
        this.path = path;
        this.loader = loader;
        this.owner = owner;
        // Keeps everything up to and including the last '/'. For example, "a/b/c.png" gives
        // "a/b/". A path without a slash gives an empty directory.
        this.directory = path.substring(0, path.lastIndexOf("/") + 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any ThemeType can compare equal, not only a ResourceEntry.
        if (!(obj instanceof ThemeType)) {
            return false;
        }
        ThemeType other = (ThemeType) obj;
        try {
            // keeps the IOException catch below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // Compares the loaders, and the full paths when both sides are resource entries.
            if (!java.util.Objects.equals(this.loader, other.getResourceOpener())) {
                return false;
            }
            if (other instanceof ResourceEntry && !this.path.equals(((ResourceEntry) other).path)) {
                return false;
            }
            return java.util.Objects.equals(this.directory, other.getRelativePathPrefix());
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public String getRelativePathPrefix() {
        return this.directory;
    }

    @Override
    public ResourceOpener getResourceOpener() {
        return this.loader;
    }

    @Override
    public boolean isMapsforgeTheme() {
        return true;
    }

    @Override
    public VtmRenderThemeMenuCallback getMenuCallback() {
        return this.owner;
    }

    @Override
    public InputStream getRenderThemeAsStream() {
        try {
            // keeps the IOException catch below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // The file name is the text after the last '/', passed together with the directory.
            return this.loader.openResource(this.directory, this.path.substring(this.path.lastIndexOf("/") + 1));
        } catch (IOException e) {
            // Wraps the checked exception, so callers of getRenderThemeAsStream() see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        // Uses the loader instead of opening a stream, so the value stays stable.
        ResourceOpener opener = this.loader;
        int hashCode = ((opener == null ? 0 : opener.hashCode()) + 31) * 31;
        String directory = this.directory;
        return hashCode + (directory != null ? directory.hashCode() : 0);
    }

    @Override
    public void setMenuCallback(VtmRenderThemeMenuCallback owner) {
        this.owner = owner;
    }

    @Override
    public void setMapsforgeTheme(boolean mapsforgeTheme) {
    }
}
