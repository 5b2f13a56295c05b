/*
 * Keeps a tile's render buckets in a singly linked list sorted by ascending priority level and
 * packs their vertex and index data into GPU buffer objects. getBucket finds or inserts the bucket
 * for a level, caching the last hit in lastBucket. rebuild sizes the buffers from totalVertexSize
 * and totalIndexCount, then compiles type 2 buckets, type 0 buckets and all other types in that
 * order before uploading. reset and dispose clear the buckets and release both buffers. initTables
 * must run before rebuild(true), because rebuild copies quadIndices.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.logging.Logger;

public class MeshBuilder extends Tile2.TileData {
    public static final Logger logger = Logger.getLogger(MeshBuilder.class.getName());
    /**
     * Indexed by bucket type (0 to 8). Gives the number of shorts that vertexCount is multiplied by in
     * totalVertexSize.
     */
    public static final int[] vertexSizes = {4, 6, 2, 2, 4, 2, 6, 6, 2};
    /**
     * Eight shorts, the x,y pairs of four corners of a tile-sized square in scaled coordinates;
     * rebuild(true) writes them at the start of the vertex buffer.
     */
    public static short[] quadIndices;
    public RenderNode firstBucket;
    public BufferObject vertexBuffer;
    public BufferObject indexBuffer;
    public RenderNode lastBucket;
    /**
     * Index 0 receives from rebuild the byte offset at which type 0 vertex data begins.
     */
    public int[] bufferOffsets = {0, 0};

    public static void initTables() {
        // Tile size times the coordinate scale, truncated to a short.
        short size = (short) (int) (TileConstants.rendererTileSize * RenderConstants.COORD_SCALE);
        quadIndices = new short[]{0, size, size, size, 0, 0, size, 0};
        LineNode.Renderer.init();
        TexturedLineNode.Renderer.init();
        PolygonNode.Renderer.init();
        TextureRenderer.Renderer.init();
        BitmapRenderer.Renderer.init();
        TriangleMeshNode.Renderer.init();
        MeshNode.Renderer.initHairline();
        CircleNode.Renderer.init();
    }

    public void updateBuckets() {
        for (RenderNode bucket = this.firstBucket; bucket != null; bucket = bucket.next) {
            // Buckets are prepared in list order, that is, by ascending level.
            bucket.prepare();
        }
    }

    @Override
    public void dispose() {
        reset();
    }

    public void releaseBuffers() {
        // Unlike reset, this deletes the buffer objects but leaves both fields pointing at them.
        BufferObject vertexBuffers = this.vertexBuffer;
        if (vertexBuffers != null) {
            vertexBuffers.delete();
        }
        BufferObject indexBuffers = this.indexBuffer;
        if (indexBuffers != null) {
            indexBuffers.delete();
        }
    }

    public void reset() {
        // Clears every bucket first; lastBucket is then dropped so getBucket cannot resume from a
        // removed node.
        replaceBuckets(null);
        this.lastBucket = null;
        // The field takes whatever BufferObject.release returns in place of the old object.
        this.vertexBuffer = BufferObject.release(this.vertexBuffer);
        this.indexBuffer = BufferObject.release(this.indexBuffer);
    }

    public boolean rebuild(boolean compile) {
        int size = totalVertexSize();
        // With no vertex data, the buffers are released and nothing is uploaded.
        if (size <= 0) {
            this.vertexBuffer = BufferObject.release(this.vertexBuffer);
            this.indexBuffer = BufferObject.release(this.indexBuffer);
            return false;
        }
        if (compile) {
            // Eight extra shorts hold quadIndices; at 2 shorts per vertex for type 2 these are 4
            // vertices, which is why voffset starts at 4.
            size += 8;
        }
        ShortBuffer vbuf = RenderConstants.newShortBuffer(size);
        if (compile) {
            vbuf.put(quadIndices, 0, 8);
        }
        int icnt = totalIndexCount();
        ShortBuffer ibuf = null;
        if (icnt > 0) {
            ibuf = RenderConstants.newShortBuffer(icnt);
        }
        int voffset = compile ? 4 : 0;
        RenderNode curBucket = this.firstBucket;
        while (true) {
            RenderNode bucket = curBucket;
            if (bucket == null) {
                break;
            }
            // Type 2 buckets go first so that their vertices directly follow the quad, with
            // offsets counted in vertices.
            if (bucket.type == 2) {
                bucket.compile(vbuf, ibuf);
                bucket.vertexOffset = voffset;
                voffset += bucket.vertexCount;
            }
            curBucket = bucket.next;
        }
        ShortBuffer ibuf2 = ibuf;
        // Shorts are 2 bytes, so a position of 108 shorts gives a byte offset of 216 for the first
        // type 0 vertex.
        this.bufferOffsets[0] = vbuf.position() * 2;
        int boffset = 0;
        RenderNode curBucket2 = this.firstBucket;
        while (true) {
            RenderNode bucket2 = curBucket2;
            if (bucket2 == null) {
                break;
            }
            if (bucket2.type == 0) {
                bucket2.compile(vbuf, ibuf2);
                // Type 0 vertex offsets restart at 0, relative to bufferOffsets[0] rather than to
                // the buffer start.
                bucket2.vertexOffset = boffset;
                boffset += bucket2.vertexCount;
            }
            curBucket2 = bucket2.next;
        }
        RenderNode curBucket3 = this.firstBucket;
        while (curBucket3 != null) {
            RenderNode bucket3 = curBucket3;
            // All remaining types are appended after the lines; their vertexOffset is not set
            // here.
            if (bucket3.type != 0 && bucket3.type != 2) {
                bucket3.compile(vbuf, ibuf2);
            }
            curBucket3 = bucket3.next;
        }
        // A mismatch between the predicted and written sizes returns false before any upload, so
        // the previous GPU contents stay in place.
        if (size != vbuf.position()) {
            logger.fine("wrong vertex buffer size:  new size: " + size + " buffer pos: " + vbuf.position() + " buffer limit: " + vbuf.limit() + " buffer fill: " + vbuf.remaining());
            return false;
        } else if (icnt <= 0 || icnt == ibuf2.position()) {
            if (this.vertexBuffer == null) {
                // The buffer objects are created on first use and then reused by later rebuilds.
                this.vertexBuffer = BufferObject.create(GLES20.GL_ARRAY_BUFFER, size);
            }
            ((Buffer) vbuf).flip();
            // The upload length is size * 2 bytes, because each element is a 2-byte short.
            this.vertexBuffer.upload(vbuf, size * 2);
            if (icnt > 0) {
                if (this.indexBuffer == null) {
                    this.indexBuffer = BufferObject.create(GLES20.GL_ELEMENT_ARRAY_BUFFER, icnt);
                }
                ((Buffer) ibuf2).flip();
                this.indexBuffer.upload(ibuf2, icnt * 2);
            }
            return true;
        } else {
            logger.fine("wrong indice buffer size:  new size: " + icnt + " buffer pos: " + ibuf2.position() + " buffer limit: " + ibuf2.limit() + " buffer fill: " + ibuf2.remaining());
            return false;
        }
    }

    public final int totalIndexCount() {
        int cnt = 0;
        for (RenderNode bucket = this.firstBucket; bucket != null; bucket = bucket.next) {
            cnt += bucket.indexCount;
        }
        return cnt;
    }

    /**
     * Sum of vertexCount * vertexSizes[type] over all buckets. For example, a bucket with type 0 and vertexCount 10 adds
     * 40.
     */
    public final int totalVertexSize() {
        int size = 0;
        for (RenderNode bucket = this.firstBucket; bucket != null; bucket = bucket.next) {
            // A bucket type outside 0 to 8 throws ArrayIndexOutOfBoundsException.
            size += bucket.vertexCount * vertexSizes[bucket.type];
        }
        return size;
    }

    public RenderNode getFirstBucket() {
        return this.firstBucket;
    }

    /**
     * Keeps the list sorted by level (priority) ascending, with at most one bucket per level. A level
     * holding a different type throws.
     */
    public final RenderNode getBucket(int level, int type) {
        RenderNode prev = this.lastBucket;
        // Fast path: repeated requests for the same level skip the list walk.
        if (prev != null && prev.priority == level) {
            if (prev.type != type) {
                logger.severe("BUG wrong bucket " + ((int) prev.type) + " " + type + " on level " + level);
                throw new IllegalArgumentException();
            }
            return prev;
        }
        RenderNode first = this.firstBucket;
        RenderNode bucketLevel = null;
        if (first != null && first.priority <= level) {
            // resume from the last used bucket when it lies before the requested level
            if (prev == null || level <= prev.priority) {
                // When lastBucket sits at or past the requested level, the search restarts from
                // the head of the list.
                prev = first;
            }
            while (true) {
                if (prev.priority == level) {
                    bucketLevel = prev;
                    break;
                }
                RenderNode next = prev.next;
                // Stops on the last node whose level is below the request; with levels 1, 3 and 5
                // and a request for 4, prev ends at 3 and the new bucket goes between 3 and 5.
                if (next == null || next.priority > level) {
                    break;
                }
                prev = next;
            }
        } else {
            // An empty list, or a first level above the request, puts the new bucket at the head.
            prev = null;
        }
        if (bucketLevel == null) {
            // Only types 0, 1, 2, 3, 5 and 8 can be created here; any other type throws.
            if (type == 0) {
                bucketLevel = new LineNode(level);
            } else if (type == 2) {
                bucketLevel = new PolygonNode(level);
            } else if (type == 1) {
                bucketLevel = new TexturedLineNode(level);
            } else if (type == 3) {
                bucketLevel = new TriangleMeshNode(level);
            } else if (type == 5) {
                bucketLevel = new MeshNode(level);
            } else if (type == 8) {
                bucketLevel = new CircleNode(level);
            }
            if (bucketLevel != null) {
                if (prev == null) {
                    bucketLevel.next = this.firstBucket;
                    this.firstBucket = bucketLevel;
                } else {
                    bucketLevel.next = prev.next;
                    prev.next = bucketLevel;
                }
            } else {
                throw new IllegalArgumentException();
            }
        }
        // An existing bucket on the level with another type throws, so each level holds exactly
        // one type.
        if (bucketLevel.type == type) {
            this.lastBucket = bucketLevel;
            return bucketLevel;
        }
        logger.severe("BUG wrong bucket " + ((int) bucketLevel.type) + " " + type + " on level " + level);
        throw new IllegalArgumentException();
    }

    public CircleNode getBucket8(int level) {
        // The cast is safe because getBucket only returns a bucket whose type matches the request.
        return (CircleNode) getBucket(level, 8);
    }

    public LineNode getBucket0(int level) {
        return (LineNode) getBucket(level, 0);
    }

    public TexturedLineNode getBucket1(int level) {
        return (TexturedLineNode) getBucket(level, 1);
    }

    public TriangleMeshNode getBucket3(int level) {
        return (TriangleMeshNode) getBucket(level, 3);
    }

    public PolygonNode getBucket2(int level) {
        return (PolygonNode) getBucket(level, 2);
    }

    /**
     * Calls clear() on every old bucket before the new head replaces them. The given bucket's own
     * chain is not visited.
     */
    public void replaceBuckets(RenderNode bucket) {
        for (RenderNode bucket2 = this.firstBucket; bucket2 != null; bucket2 = bucket2.next) {
            bucket2.clear();
        }
        this.firstBucket = bucket;
    }
}
