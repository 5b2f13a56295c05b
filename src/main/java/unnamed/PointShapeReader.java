package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reader of shape files which consist of points geometrical data
 */
public class PointShapeReader extends BaseShapeReader {
    
    
    /** 
     * Constructs a new point shape reader
     */
    public PointShapeReader(ShpHeader shpHeader, ShxHeader shxHeader, InputStream in, ValidationOptions options) throws IOException, InvalidShapeException{
        super(shpHeader, shxHeader, in, options);
        // A point record holds a 4-byte shape type plus two 8-byte coordinates: 20 bytes, or 10
        // 16-bit words. The check is skipped when the options allow bad lengths.
        if (!options.allowsBadContentLength() && header.getContentLength() != 10) {
            throw new InvalidShapeException("Invalid Point shape header's content length. Expected 10 16-bit words but found "+header.getContentLength()+". "+ ShapeMessages.SUFFIX);
        }
    }
    
}
