package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

/**
 * The entries of a zip stream read into memory (theme archives).
 */
public class ZipUtils implements ResourceOpener {

    private final ZipResourceResolver entries;

    public ZipUtils(ZipInputStream zip) throws IOException {
        this.entries = new ZipResourceResolver(zip);
    }

    /** The entry name+ext ("dir/" + "file.png"), or null. */
    @Override
    public InputStream openResource(String name, String ext) {
        return entries.openResource(name, ext);
    }

    public InputStream open(String entry) {
        byte[] b = entries.entries.get(entry);
        return b == null ? null : new ByteArrayInputStream(b);
    }
}
