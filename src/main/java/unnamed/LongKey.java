/*
 * Cache key wrapping a Long: equality compares the wrapped values, and the digest is fed the
 * decimal text of the value.
 */
package unnamed;

import java.security.MessageDigest;

public class LongKey implements CacheKey {
    public Long value;

    public LongKey(Long key) {
        value = Preconditions.checkNotNull(key);
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        // Example: 42 contributes the bytes of "42", so keys equal by value give identical digest
        // input.
        messageDigest.update(value.toString().getBytes(UTF8));
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LongKey) {
            LongKey other = (LongKey) o;
            return value.equals(other.value);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Truncates to the low 32 bits, so 4294967297 and 1 hash alike; equals still tells them
        // apart.
        return value.intValue();
    }

    @Override
    public String toString() {
        return "object=" + value;
    }
}
