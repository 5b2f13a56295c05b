/*
 * Wrapper around a final 64-bit span id. Ordering, equality and hashing use the id value, and
 * LongEncoding converts it to 8 bytes or 16 hex characters.
 */
package unnamed;

public final class SpanId implements Comparable {
    public static final SpanId INVALID = new SpanId(0L);
    public final long id;

    public SpanId(long id) {
        this.id = id;
    }

    public int compareId(SpanId o) {
        long thisId = this.id;
        long otherId = o.id;
        // Signed comparison, so ids with the high bit set sort before positive ones.
        if (thisId < otherId) {
            return -1;
        }
        return thisId == otherId ? 0 : 1;
    }

    public void writeHex(char[] chars, int offset) {
        LongEncoding.writeHex(this.id, chars, offset);
    }

    /**
     * Throws ClassCastException for any object that is not a SpanId.
     */
    public int compareTo(Object obj) {
        return compareId((SpanId) obj);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[8];
        LongEncoding.writeBytes(this.id, bytes, 0);
        return bytes;
    }

    public String toHexString() {
        // Buffer for 16 characters, filled by writeHex starting at offset 0.
        char[] chars = new char[16];
        writeHex(chars, 0);
        return new String(chars);
    }

    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof SpanId)) {
            return false;
        }
        SpanId spanId = (SpanId) obj;
        return this.id == spanId.id;
    }

    public int hashCode() {
        long value = this.id;
        // XORs the high and low 32 bits, so equal ids always give equal hashes.
        return (int) (value ^ (value >>> 32));
    }

    public String toString() {
        return "SpanId{spanId=" + toHexString() + "}";
    }

}
