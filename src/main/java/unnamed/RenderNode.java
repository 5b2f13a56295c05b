package unnamed;

import java.nio.ShortBuffer;

/**
 * A bucket of a tile's geometry of one kind (lines, polygons, meshes...) on one level; a tile's
 * buckets form a list through next. The GL renderer they would be uploaded to is not run here
 * (renderer stand-in), so compiling a bucket uploads nothing.
 */
public abstract class RenderNode {
	public final byte type;
	public final boolean indexed;
	public final boolean quads;
	public int priority;
	public int vertexCount;
	public int indexCount;
	public int vertexOffset;
	public int indexOffset;
	public RenderNode next;

	public RenderNode(byte type, boolean indexed, boolean quads) {
		this.type = type;
		this.indexed = indexed;
		this.quads = quads;
	}

	public void clear() {
		vertexCount = 0;
		indexCount = 0;
	}

	public void prepare() {
	}

	public void compile(ShortBuffer vertices, ShortBuffer indices) {
	}
}
