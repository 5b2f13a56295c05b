package unnamed;

import java.io.InputStream;

/**
 * Reads a whole stream; results go to the processor's own listener.
 */
public interface StreamProcessor {
    Void readStream(InputStream stream);
}
