package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * A render theme source: e() opens its XML, g() gives the folder its resources are relative to.
 */
public interface z98 {
    InputStream e() throws IOException;

    String g();
}
