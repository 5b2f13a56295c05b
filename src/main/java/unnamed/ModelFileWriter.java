/*
 * Declares one save operation that takes a data object, a file and decode options and returns a
 * boolean.
 */
package unnamed;

import java.io.File;

public interface ModelFileWriter {
   boolean save(Object data, File file, DecodeOptions2 options);
}
