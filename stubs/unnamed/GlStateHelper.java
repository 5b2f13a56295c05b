/* Stand-in for VTM's GL state cache (renamed): blending and vertex arrays, set through GlBridge.gl. */
package unnamed;

import android.opengl.GLES20;

public final class GlStateHelper {
	public static boolean blend;

	public static void setBlend(boolean enable) {
		if (blend == enable) return;
		blend = enable;
		if (enable) GlBridge.gl.enable(GLES20.GL_BLEND);
	}

	public static void enableVertexArrays(int first, int second) {
		if (first >= 0) GlBridge.gl.enableVertexAttribArray(first);
		if (second >= 0) GlBridge.gl.enableVertexAttribArray(second);
	}
}
