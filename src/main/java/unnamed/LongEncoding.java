/*
 * Writes a long into a caller's buffer at offset, most significant first: 16 hex digits or 8
 * bytes, filled from the last slot leftwards.
 */
package unnamed;

/**
 * Writes a long as 16 lower-case hex digits or as 8 big-endian bytes.
 */
public class LongEncoding {
    public static final char[] HEX = "0123456789abcdef".toCharArray();

    public static void writeHex(long value, char[] dest, int offset) {
        for (int i = 15; i >= 0; i--) {
            dest[offset + i] = HEX[(int) (value & 0xf)];
            // The unsigned shift keeps negatives in two's complement, so -1 writes sixteen f.
            value >>>= 4;
        }
    }

    public static void writeBytes(long value, byte[] dest, int offset) {
        for (int i = 7; i >= 0; i--) {
            dest[offset + i] = (byte) (value & 0xff);
            value >>>= 8;
        }
    }
}
