/*
 * Combines a source key and a signature key into one cache key whose digest, equality and hash all
 * depend on both parts.
 */
package unnamed;

import java.security.MessageDigest;

public final class DataCacheKey implements CacheKey {
    public final CacheKey sourceKey;
    public final CacheKey signature;

    /**
     * Both keys must be non-null, as every method dereferences them.
     */
    public DataCacheKey(CacheKey sourceKey, CacheKey signature) {
        this.sourceKey = sourceKey;
        this.signature = signature;
    }

    @Override
    public void updateDigest(MessageDigest messageDigest) {
        sourceKey.updateDigest(messageDigest);
        signature.updateDigest(messageDigest);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DataCacheKey) {
            DataCacheKey other = (DataCacheKey) o;
            return sourceKey.equals(other.sourceKey) && signature.equals(other.signature);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int result = sourceKey.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "DataCacheKey{" + "sourceKey=" + sourceKey + ", signature=" + signature + '}';
    }
}
