/*
 * Holds two byte array references fixed at construction, readable through the public final fields
 * or the matching getters.
 */
package unnamed;

public final class ByteArrayPair {
    public final byte[] firstBytes;
    public final byte[] secondBytes;

    public ByteArrayPair(byte[] first, byte[] second) {
        firstBytes = first;
        secondBytes = second;
    }

    public byte[] getFirstBytes() {
        return firstBytes;
    }

    public byte[] getSecondBytes() {
        return secondBytes;
    }
}
