/* Stand-in for VTM's shader program base (renamed). No shader sources ship and the GL renderer is not run here, so create() reports failure and every location stays 0. */
package unnamed;

public class ShaderProgram {
	public int program;

	public boolean create(String name) {
		return false;
	}

	public int getUniform(String name) {
		return GlBridge.gl.getUniformLocation(program, name);
	}

	public int getAttrib(String name) {
		return GlBridge.gl.getAttribLocation(program, name);
	}

	public void useProgram() {
		GlBridge.gl.useProgram(program);
	}
}
