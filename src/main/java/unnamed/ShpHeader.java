package unnamed;

/**
 * The header of one record of a shape (.shp) file: its number and the length of its content in
 * 16-bit words.
 */
public class ShpHeader {
    public final int recordNumber;
    public final int contentLength;

    public ShpHeader(int recordNumber, int contentLength) {
        this.recordNumber = recordNumber;
        this.contentLength = contentLength;
    }

    public int getContentLength() {
        return contentLength;
    }
}
