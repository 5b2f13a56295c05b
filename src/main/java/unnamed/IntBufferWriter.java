/*
 * Declares, on top of GlesApi, a capacity setter and a fill call that takes a count and an
 * IntBuffer.
 */
package unnamed;

import java.nio.IntBuffer;

public interface IntBufferWriter extends GlesApi {
    void setCapacity(int capacity);

    void fillBuffer(int count, IntBuffer buffer);
}
