/*
 * Contract for writing content to an ExportTarget, which may fail with FileNotFoundException.
 */
package unnamed;

import java.io.FileNotFoundException;

public interface Exporter {
    void writeTo(ExportTarget target) throws FileNotFoundException;
}
