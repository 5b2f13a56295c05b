/*
 * Supplies a render theme from a readable file: the constructor rejects a missing or unreadable
 * path early, each getRenderThemeAsStream call opens a fresh stream the caller must close, and
 * theme resources resolve against the file's folder.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme in a file; its resources are relative to its folder.
 */
public class FileThemeDefinition implements ThemeDefinition {

    public final File file;
    public final RenderThemeMenuCallback callback;

    public FileThemeDefinition(File file, RenderThemeMenuCallback callback) throws IOException {
        if (!file.isFile() || !file.canRead()) {
            throw new IOException("cannot read theme " + file);
        }
        this.file = file;
        this.callback = callback;
    }

    @Override
    public InputStream getRenderThemeAsStream() throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public String getRelativePathPrefix() {
        // getParent is null for a bare file name with no folder part.
        return file.getParent();
    }

    @Override
    public RenderThemeMenuCallback getMenuCallback() {
        return callback;
    }
}
