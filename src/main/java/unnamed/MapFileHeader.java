/*
 * Parses the optional fields of a map file header from a ByteReader. A flags byte, read first in
 * parseHeader, decides which fields follow. readFields then reads them in a fixed order: start
 * position, start zoom, description, author, comment. Each step returns a FileOpenResult, and the
 * first failing step stops parsing and is passed back, leaving later fields null. The extensions
 * flag is stored, but no extension data is read here.
 */
package unnamed;

public final class MapFileHeader {

    public String author;
    public String comment;
    public String description;
    public E6Point startPosition;
    public Byte startZoom;
    public final boolean hasAuthor;
    public final boolean hasComment;
    public final boolean hasDescription;
    public final boolean hasExtensions;
    public final boolean hasStartPosition;
    public final boolean hasStartZoom;
    /**
     * Bits 0x80 down to 0x04 each switch one field on, and the two lowest bits are not looked at;
     * flags 0x60, for example, set only hasStartPosition and hasStartZoom.
     */
    public MapFileHeader(byte flags) {
        this.hasExtensions = (flags & 0x80) != 0;
        this.hasStartPosition = (flags & 0x40) != 0;
        this.hasStartZoom = (flags & 0x20) != 0;
        this.hasDescription = (flags & 0x10) != 0;
        this.hasAuthor = (flags & 0x08) != 0;
        this.hasComment = (flags & 0x04) != 0;
    }

    public static AbstractLayerConfig.FileOpenResult parseHeader(ByteReader data, HeaderHolder h) {
        MapFileHeader instance = new MapFileHeader(data.readByte());
        // The holder receives the instance before its fields are read, so on failure the caller
        // still has the header with whatever fields were parsed.
        h.header = instance;
        AbstractLayerConfig.FileOpenResult status = instance.readFields(data);
        if (!status.isSuccess()) {
            return status;
        }
        return AbstractLayerConfig.FileOpenResult.SUCCESS;
    }

    public final AbstractLayerConfig.FileOpenResult readDescription(ByteReader data) {
        if (this.hasDescription) {
            this.description = data.readString();
        }
        return AbstractLayerConfig.FileOpenResult.SUCCESS;
    }

    public final AbstractLayerConfig.FileOpenResult readStartPosition(ByteReader data) {
        if (this.hasStartPosition) {

            // Latitude is checked before longitude is read, so a bad latitude stops parsing with
            // the longitude bytes unread; startPosition is set only when both values pass.
            int lat = data.readInt();
            if (lat < -90000000 || lat > 90000000) {
                return new AbstractLayerConfig.FileOpenResult("invalid map start latitude: " + lat);
            }

            int lon = data.readInt();
            if (lon < -180000000 || lon > 180000000) {
                return new AbstractLayerConfig.FileOpenResult("invalid map start longitude: " + lon);
            }

            this.startPosition = new E6Point(lat, lon);
        }
        return AbstractLayerConfig.FileOpenResult.SUCCESS;
    }

    public final AbstractLayerConfig.FileOpenResult readStartZoom(ByteReader data) {
        if (this.hasStartZoom) {
            byte zoom = data.readByte();
            // Accepted zoom levels are 0 to 22 inclusive; a byte above 127 arrives negative and is
            // rejected as well.
            if (zoom < 0 || zoom > 22) {
                return new AbstractLayerConfig.FileOpenResult("invalid map start zoom level: " + zoom);
            }
            this.startZoom = zoom;
        }
        return AbstractLayerConfig.FileOpenResult.SUCCESS;
    }
    public final AbstractLayerConfig.FileOpenResult readFields(ByteReader data) {
        AbstractLayerConfig.FileOpenResult status = this.readStartPosition(data);
        if (!status.isSuccess()) {
            return status;
        }
        status = this.readStartZoom(data);
        if (!status.isSuccess()) {
            return status;
        }
        status = this.readDescription(data);
        if (!status.isSuccess()) {
            return status;
        }
        if (this.hasAuthor) {
            this.author = data.readString();
        }
        if (this.hasComment) {
            this.comment = data.readString();
        }
        return AbstractLayerConfig.FileOpenResult.SUCCESS;
    }
}
