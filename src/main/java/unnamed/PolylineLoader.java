/*
 * Shape reader for polylines that passes all constructor arguments to AbstractShapeReader, which
 * may throw IOException or InvalidFormatException, and reports the type name Polyline.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class PolylineLoader extends AbstractShapeReader {
    public PolylineLoader(final TileSource tileSource, final BaseStyle baseStyle, final InputStream inputStream,
                          final LoadListener listener) throws IOException, InvalidFormatException {
        super(tileSource, baseStyle, inputStream, listener);
    }

    @Override
    public String getShapeTypeName() {
        return "Polyline";
    }
}
