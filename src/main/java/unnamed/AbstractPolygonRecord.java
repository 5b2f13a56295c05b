/*
 * Reads a polygon-style shape record from a stream once the base class has consumed its headers.
 * Four doubles give the bounding box in the order minX, minY, maxX, maxY, followed by an int point
 * count and that many x/y double pairs, which become ShapePoint objects. Subclasses supply only
 * the shape type name, which appears in the error message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractPolygonRecord extends ChunkedSource {
    public double minX;
    public double minY;
    public double maxX;
    public double maxY;
    public int numberOfPoints;
    public ShapePoint[] points;

    public AbstractPolygonRecord(final RecordHeader recordHeader,
                                 final CommonHeader commonHeader,
                                 final InputStream stream,
                                 final ReaderSettings settings)
            throws IOException, InvalidShapeException {

        super(recordHeader, commonHeader, stream, settings);

        minX = StreamReader.readDouble(stream);
        minY = StreamReader.readDouble(stream);
        maxX = StreamReader.readDouble(stream);
        maxY = StreamReader.readDouble(stream);
        numberOfPoints = StreamReader.readInt(stream);

        // The count is checked before the array is allocated, so an oversized value read from the
        // stream fails with InvalidShapeException and no array is built; disabling the limit skips
        // the check.
        if (!settings.isPointLimitDisabled() && numberOfPoints > settings.getMaxPoints()) {
            throw new InvalidShapeException("Invalid " + getShapeType() + " shape number of points. " +
                    "The allowed maximum number of points was " + settings.getMaxPoints() + " but" +
                    " found " + numberOfPoints + ". "+ ShapeMessages.LIMIT_HINT);
        }

        // A negative count passes the limit check and makes this allocation throw
        // NegativeArraySizeException.
        points = new ShapePoint[numberOfPoints];
        for (int i = 0; i < numberOfPoints; i++) {
            double x = StreamReader.readDouble(stream);
            double y = StreamReader.readDouble(stream);

            points[i] = new ShapePoint(x, y);
        }
    }

    public abstract String getShapeType();

    public ShapePoint[] getPoints() {
        return points;
    }
}
