package unnamed;

/** Readers of little-endian numbers in the byte packets of Bluetooth sensors. */
public class ByteUtils {

    /** Signed 16-bit little-endian number at offset. */
    public static int readInt(byte[] data, int offset) {
        return (short) ((data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8));
    }

    /** Unsigned 16-bit little-endian number at offset (a lone last byte is read alone). */
    public static int readShort(byte[] data, int offset) {
        if (offset + 1 >= data.length) return (short) (data[offset] & 0xFF);
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }
}
