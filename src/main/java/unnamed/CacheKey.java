/*
 * Contract for cache keys that feed their identity into a MessageDigest and redeclare equals and
 * hashCode.
 */
package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public interface CacheKey {
    Charset UTF8 = Charset.forName("UTF-8");

    void updateDigest(MessageDigest digest);

    @Override
    boolean equals(Object o);

    @Override
    int hashCode();
}
