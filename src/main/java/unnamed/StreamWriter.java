package unnamed;

import java.io.Closeable;
import java.io.IOException;

/**
 * Writes one document of a {@link StreamFormat}.
 */
public abstract class StreamWriter implements Closeable {

    public abstract StreamFormat getFormat();

    public abstract void flush() throws IOException;
}
