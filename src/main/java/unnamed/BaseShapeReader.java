package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the readers of one shape record: it keeps the record header, the shape type and the
 * stream positioned on the record's coordinates.
 */
public abstract class BaseShapeReader {
    public final ShpHeader header;
    public final ShxHeader shapeType;
    public final InputStream in;
    public final ValidationOptions options;

    public BaseShapeReader(ShpHeader header, ShxHeader shapeType, InputStream in, ValidationOptions options) throws IOException, InvalidShapeException {
        this.header = header;
        this.shapeType = shapeType;
        this.in = in;
        this.options = options;
    }
}
