/*
 * Draws a spinning, vertex-colored inverted pyramid with OpenGL ES 1.0. The constructor fills
 * direct, native-order vertex, color and index buffers once. Each draw pushes a matrix, translates
 * to the position set by setTranslation, advances the rotation, draws the indexed triangles and
 * pops the matrix. Draw only toggles the color array, so the vertex array client state is left to
 * the caller.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class CubeRenderer {
	public float angle;
	public final Vector3 translation = new Vector3();
	public final FloatBuffer vertexBuffer;
	public final ByteBuffer indexBuffer;
	public final FloatBuffer colorBuffer;
	public final float size;
	public final float halfSize;
	
	/**
	 * Four triangles, one per side, each joining two adjacent top corners to the apex at index 4;
	 * the square top is not drawn.
	 */
	public final byte[] indices = {2, 4, 3, 1, 4, 2, 0, 4, 1, 4, 0, 3 };
	public CubeRenderer(){
		// Dimensions scale with config.sizeScale: height is 30 and half-width is 10. For example, sizeScale=2
		// gives 60 and 20.
		size = Aplicacion.instance.config.sizeScale*30f;
		halfSize = Aplicacion.instance.config.sizeScale*10f;
		// The four top corners lie at height size around the Y axis, and the apex sits at the
		// origin.
		float[] vertices = {
			      -halfSize,      size,  -halfSize,
			       halfSize,      size,  -halfSize,
			       halfSize,      size,   halfSize,
			      -halfSize,      size,   halfSize,
			         0f,       0f,   0f,
		};
		
		// Four bytes per float; GL10 pointer calls read from direct buffers in native byte order.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asFloatBuffer();
		vertexBuffer.put(vertices);
		// Rewinds the buffer so GL reads from the first vertex rather than from the end of the
		// put.
		vertexBuffer.position(0);
		// RGBA for each vertex: the top corners alternate blue and green, and the apex is red.
		float[] colors = {      0f,    0f,    1f,    1f,
							    0f,    1f,    0f,    1f,
							    0f,    0f,    1f,    1f,
							    0f,    1f,    0f,    1f,
							    1f,    0f,    0f,    1f,
		};
		ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		colorBuffer = cbb.asFloatBuffer();
		colorBuffer.put(colors);
		colorBuffer.position(0);
		indexBuffer = ByteBuffer.allocateDirect(indices.length);
		indexBuffer.put(indices);
		indexBuffer.position(0);
	}
	public void draw(GL10 gl) {
		gl.glPushMatrix();
        gl.glTranslatef(translation.x, translation.y, translation.z);
        // The angle grows by 0.6 degrees around the Y axis on every draw call, so the spin speed
        // follows the frame rate.
        gl.glRotatef(angle += 0.6f, 0, 1, -0);	
    	gl.glFrontFace(GL10.GL_CCW);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_BYTE, indexBuffer);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		
		gl.glPopMatrix();
	}
	public final void setTranslation(final float x, final float y, final float z) {
		translation.set(x,y,z);
	}
}
