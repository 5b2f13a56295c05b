/*
 * Reads a whole zip stream into memory, keyed by entry name without a leading slash, and later
 * serves entries as streams resolved against an optional base path. Names ending in .xml are also
 * recorded in xmlPaths. The stream is closed once reading ends, even when reading fails.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipResourceResolver implements ResourceOpener {
    public final Map<String, byte[]> entries = new HashMap<>();

    public ZipResourceResolver(ZipInputStream zis) throws IOException {
        this(zis, Integer.MAX_VALUE);
    }

    public ZipResourceResolver(ZipInputStream zis, int maxEntrySize) throws IOException {
        if (null != zis) {
            try {
                ZipEntry zipEntry;
                while ((zipEntry = zis.getNextEntry()) != null) {

                    // An unknown entry size is reported as -1, which passes this check; such
                    // entries are read to their end by readBytes' fallback branch. Directories and
                    // entries larger than maxEntrySize are skipped.
                    if (!zipEntry.isDirectory() && zipEntry.getSize() <= maxEntrySize) {
                        byte[] entryData = readBytes(zis, (int) zipEntry.getSize());
                        String fileName = stripLeadingSlash(zipEntry.getName());
                        // A repeated name replaces the earlier bytes in the map, while xmlPaths
                        // lists that name twice.
                        entries.put(fileName, entryData);
                        if (isXmlFile(fileName)) {
                            xmlPaths.add(fileName);
                        }
                    }

                }
            } finally {
                CloseUtils.closeQuietly(zis);
            }
        }
    }

    /**
     * Field initializers run before the constructor body, so this list already exists when the
     * constructor adds to it.
     */
    public final List<String> xmlPaths = new ArrayList<>();

    public static boolean isXmlFile(String fileName) {
        return fileName.toLowerCase(Locale.ROOT).endsWith(".xml");
    }

    public static byte[] readBytes(InputStream input, int toRead) throws IOException {
        byte[] bytes;
        int total = 0;
        int nRead;
        // For a known size, reading fills a fixed array until it is full or read stops returning
        // bytes. If the stream ends early, the array keeps its full length and the unread tail
        // stays zero.
        if (toRead > 0) {
            bytes = new byte[toRead];
            while (toRead > 0 && (nRead = input.read(bytes, total, toRead)) > 0) {
                toRead -= nRead;
                total += nRead;
            }
        } else {
            // For a size of 0 or less, reading goes in 1024-byte chunks until read returns -1,
            // which ZipInputStream does at the end of each entry.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while ((nRead = input.read(buffer, 0, buffer.length)) != -1) {
                bos.write(buffer, 0, nRead);
            }
            bytes = bos.toByteArray();
        }
        return bytes;
    }

    public static String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public InputStream openResource(String relativeTo, String href) {
        String path = href;

        // For relativeTo "/styles/" and href "file:/icons/a.png", path becomes "icons/a.png" and
        // the base becomes "styles", so the lookup key is "styles/icons/a.png".
        if (path.startsWith("file:")) {
            path = path.substring(5);
        }

        if (path.startsWith("/")) {
            path = path.substring(1);
        }

        if (null != relativeTo) {
            if (relativeTo.startsWith("/")) {
                relativeTo = relativeTo.substring(1);
            }
            if (relativeTo.endsWith("/")) {
                relativeTo = relativeTo.substring(0, relativeTo.length() - 1);
            }
            if (!relativeTo.isEmpty()) {
                path = relativeTo + "/" + path;
            }
        }
        if (entries.containsKey(path)) {
            return new ByteArrayInputStream(entries.get(path));
        }

        // Null is returned when no stored entry has exactly that key.
        return null;
    }
}
