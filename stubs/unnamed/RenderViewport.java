/* Stand-in for VTM's render viewport (renamed): the view size and the model-view-projection matrix. */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class RenderViewport {
	public final Mvp mvp = new Mvp();
	public int width;
	public int height;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** A 4x4 matrix handed to a shader uniform. */
	public static class Mvp {
		public final float[] values = new float[16];

		public void setAsUniform(int location) {
			FloatBuffer buf = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
			buf.put(values).flip();
			GlBridge.gl.uniformMatrix4fv(location, 1, false, buf);
		}
	}
}
