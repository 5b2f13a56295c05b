package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Resource located by a path split into a directory part and a file name.
 */
public class ResourceEntry implements ThemeType {
    public final String directory;
    public final String path;
    public c98 owner;
    public ResourceOpener loader;

    public ResourceEntry(String path, ResourceOpener loader, c98 owner) {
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
        // Any z98 can compare equal, not only a ResourceEntry.
        if (!(obj instanceof z98)) {
            return false;
        }
        z98 other = (z98) obj;
        try {
            // keeps the IOException catch below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // Opens a stream on each side. The streams are compared by reference, not by content.
            InputStream stream = e();
            InputStream otherStream = other.e();
            if (stream != otherStream) {
                return false;
            }
            return java.util.Objects.equals(this.directory, other.g());
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public String g() {
        return this.directory;
    }

    @Override
    public ResourceOpener h() {
        return this.loader;
    }

    @Override
    public boolean R() {
        return true;
    }

    @Override
    public c98 d() {
        return this.owner;
    }

    @Override
    public InputStream e() {
        try {
            // keeps the IOException catch below valid for the compiler
            if (false) {
                throw (IOException) null;
            }
            // The file name is the text after the last '/', passed together with the directory.
            return this.loader.openResource(this.directory, this.path.substring(this.path.lastIndexOf("/") + 1));
        } catch (IOException e) {
            // Wraps the checked exception, so callers of e() see a RuntimeException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public int hashCode() {
        InputStream inputStream;
        try {
            // Each call opens a stream. A failure adds 0 for the stream part instead of throwing.
            inputStream = e();
        } catch (Exception e) {
            e.printStackTrace();
            inputStream = null;
        }
        int hashCode = ((inputStream == null ? 0 : inputStream.hashCode()) + 31) * 31;
        String directory = this.directory;
        return hashCode + (directory != null ? directory.hashCode() : 0);
    }

    @Override
    public void i0(c98 owner) {
        this.owner = owner;
    }

    @Override
    public void y0(boolean z) {
    }
}
