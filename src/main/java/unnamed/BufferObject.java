package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;

/**
 * A GL buffer object (vertex or index data) that MeshBuilder fills and uploads.
 */
public final class BufferObject {
    public final int target;
    public int id;
    /** Bytes currently held by the GL buffer. */
    public int size;

    public BufferObject(int target, int id) {
        this.target = target;
        this.id = id;
    }

    /** A new buffer object for target (GL_ARRAY_BUFFER or GL_ELEMENT_ARRAY_BUFFER). */
    public static BufferObject create(int target, int size) {
        int[] ids = new int[1];
        GLES20.glGenBuffers(1, ids, 0);
        BufferObject bo = new BufferObject(target, ids[0]);
        bo.size = 0;
        return bo;
    }

    /** Releases bo when there is one; always gives null, so callers can clear their field. */
    public static BufferObject release(BufferObject bo) {
        if (bo != null) {
            bo.delete();
        }
        return null;
    }

    /** Uploads newSize bytes of buf, growing the GL buffer when it is too small. */
    public void upload(Buffer buf, int newSize) {
        GLES20.glBindBuffer(target, id);
        if (newSize > size) {
            GLES20.glBufferData(target, newSize, buf, GLES20.GL_DYNAMIC_DRAW);
            size = newSize;
        } else {
            GLES20.glBufferSubData(target, 0, newSize, buf);
        }
    }

    /** Deletes the GL buffer. */
    public void delete() {
        if (id != 0) {
            GLES20.glDeleteBuffers(1, new int[]{id}, 0);
            id = 0;
            size = 0;
        }
    }
}
