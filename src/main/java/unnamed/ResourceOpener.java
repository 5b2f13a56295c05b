/*
 * Opens a named resource with a given extension as an InputStream.
 */
package unnamed;

import java.io.InputStream;

public interface ResourceOpener {
    InputStream openResource(String name, String ext);
}
