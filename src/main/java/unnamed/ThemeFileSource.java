/*
 * Serves a render theme stored as a file. The constructor rejects a path that cannot be read, and
 * each call to getRenderThemeAsStream opens a new stream that the caller must close. Resource
 * paths resolve against the file's parent folder. The menu callback and the Mapsforge flag are
 * plain settable state, and the flag starts true.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme file for the vector map, with its menu callback; resources are relative to the
 * file's folder.
 */
public class ThemeFileSource implements ThemeType {

    public final String path;
    private VtmRenderThemeMenuCallback owner;
    private boolean mapsforgeTheme = true;

    public ThemeFileSource(String path, VtmRenderThemeMenuCallback owner) throws IOException {
        if (!new File(path).canRead()) {
            throw new IOException("cannot read theme " + path);
        }
        this.path = path;
        this.owner = owner;
    }

    @Override
    public VtmRenderThemeMenuCallback getMenuCallback() {
        return owner;
    }

    @Override
    public InputStream getRenderThemeAsStream() {
        try {
            return new FileInputStream(path);
        } catch (IOException ex) {
            // A failure to open after the constructor's check surfaces unchecked, because the
            // interface method declares no exception.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String getRelativePathPrefix() {
        String parent = new File(path).getParent();
        // A bare file name has no parent, so the prefix is empty.
        return parent == null ? "" : parent + File.separator;
    }

    @Override
    public ResourceOpener getResourceOpener() {
        return (dir, file) -> {
            try {
                return new FileInputStream(new File(dir, file));
            } catch (IOException ex) {
                // A resource that cannot be opened yields null instead of an exception.
                return null;
            }
        };
    }

    @Override
    public void setMenuCallback(VtmRenderThemeMenuCallback owner) {
        this.owner = owner;
    }

    @Override
    public boolean isMapsforgeTheme() {
        return mapsforgeTheme;
    }

    @Override
    public void setMapsforgeTheme(boolean mapsforgeTheme) {
        this.mapsforgeTheme = mapsforgeTheme;
    }
}
