/*
 * Forwards each GlesApi call unchanged to the GLES20 method of the same name, so rendering code
 * can depend on the GlesApi interface rather than on the platform class. It keeps no state of its
 * own: every effect lands in the OpenGL ES context that is current on the calling thread, so calls
 * must come from a thread that has a current context.
 */
package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class GlesWrapper implements GlesApi {

    @Override
    public void genBuffers(int n, IntBuffer buffers) {
        // Writes n new names starting at the buffer's current position.
        GLES20.glGenBuffers(n, buffers);
    }

    @Override
    public void enableVertexAttribArray(int location) {
        GLES20.glEnableVertexAttribArray(location);
    }

    @Override
    public void frontFace(int mode) {
        GLES20.glFrontFace(mode);
    }

    /**
     * Writes n new renderbuffer names into renderbuffers, which needs room for n ints.
     */
    @Override
    public void genRenderbuffers(int n, IntBuffer renderbuffers) {
        GLES20.glGenRenderbuffers(n, renderbuffers);
    }

    /**
     * Reads n names from textures; GL ignores 0 and names that are not textures.
     */
    @Override
    public void deleteTextures(int n, IntBuffer textures) {
        GLES20.glDeleteTextures(n, textures);
    }

    /**
     * Takes effect only while GL_BLEND is enabled through enable.
     */
    @Override
    public void blendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
    }

    /**
     * Only sets the value; the stencil buffer is filled with it when clear is called with
     * GL_STENCIL_BUFFER_BIT.
     */
    @Override
    public void clearStencil(int s) {
        GLES20.glClearStencil(s);
    }

    /**
     * Changes the texture bound to target on the active texture unit, so bindTexture must come
     * first.
     */
    @Override
    public void texParameterf(int target, int pname, float param) {
        GLES20.glTexParameterf(target, pname, param);
    }

    @Override
    public void bindFramebuffer(int target, int framebuffer) {
        GLES20.glBindFramebuffer(target, framebuffer);
    }

    /**
     * count is the number of vec3 values, so v must hold 3 × count floats; the uniform is set in
     * the program currently in use.
     */
    @Override
    public void uniform3fv(int location, int count, FloatBuffer v) {
        GLES20.glUniform3fv(location, count, v);
    }

    @Override
    public void lineWidth(float width) {
        GLES20.glLineWidth(width);
    }

    /**
     * offset is a byte offset into the buffer bound to GL_ELEMENT_ARRAY_BUFFER, not a client
     * pointer, so an index buffer must be bound first.
     */
    @Override
    public void drawElements(int mode, int count, int type, int offset) {
        GLES20.glDrawElements(mode, count, type, offset);
    }

    /**
     * Reports whether the framebuffer bound to target is complete; call it after attaching
     * textures or renderbuffers.
     */
    @Override
    public int checkFramebufferStatus(int target) {
        return GLES20.glCheckFramebufferStatus(target);
    }

    @Override
    public void deleteBuffers(int n, IntBuffer buffers) {
        GLES20.glDeleteBuffers(n, buffers);
    }

    /**
     * With false the depth test still runs but depth values are no longer written.
     */
    @Override
    public void depthMask(boolean on) {
        GLES20.glDepthMask(on);
    }

    @Override
    public void stencilOp(int fail, int zfail, int zpass) {
        GLES20.glStencilOp(fail, zfail, zpass);
    }

    @Override
    public void getShaderiv(int shader, int pname, IntBuffer params) {
        GLES20.glGetShaderiv(shader, pname, params);
    }

    @Override
    public void bindRenderbuffer(int target, int renderbuffer) {
        GLES20.glBindRenderbuffer(target, renderbuffer);
    }

    /**
     * Replaces any earlier source; nothing is checked until compileShader.
     */
    @Override
    public void shaderSource(int shader, String string) {
        GLES20.glShaderSource(shader, string);
    }

    @Override
    public String getProgramInfoLog(int program) {
        return GLES20.glGetProgramInfoLog(program);
    }

    @Override
    public void viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    @Override
    public void genTextures(int n, IntBuffer textures) {
        GLES20.glGenTextures(n, textures);
    }

    @Override
    public void getProgramiv(int program, int pname, IntBuffer params) {
        GLES20.glGetProgramiv(program, pname, params);
    }

    @Override
    public void bindBuffer(int target, int buffer) {
        GLES20.glBindBuffer(target, buffer);
    }

    @Override
    public void uniform2f(int location, float x, float y) {
        GLES20.glUniform2f(location, x, y);
    }

    @Override
    public void stencilFunc(int func, int ref, int mask) {
        GLES20.glStencilFunc(func, ref, mask);
    }

    /**
     * A program still in use is only flagged for deletion and is freed once it stops being
     * current.
     */
    @Override
    public void deleteProgram(int programId) {
        GLES20.glDeleteProgram(programId);
    }

    /**
     * Returns 0 if the program object could not be created.
     */
    @Override
    public int createProgram() {
        return GLES20.glCreateProgram();
    }

    /**
     * count matrices of 16 floats each are read from value; OpenGL ES 2.0 requires transpose to be
     * false.
     */
    @Override
    public void uniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value) {
        GLES20.glUniformMatrix4fv(location, count, transpose, value);
    }

    @Override
    public void clearColor(float r, float g, float b, float a) {
        GLES20.glClearColor(r, g, b, a);
    }

    @Override
    public void uniform4f(int location, float r, float g, float b, float a) {
        GLES20.glUniform4f(location, r, g, b, a);
    }

    @Override
    public void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
        GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
    }

    @Override
    public void stencilMask(int mask) {
        GLES20.glStencilMask(mask);
    }

    /**
     * Allocates storage for the renderbuffer currently bound with bindRenderbuffer.
     */
    @Override
    public void renderbufferStorage(int target, int internalFormat, int width, int height) {
        GLES20.glRenderbufferStorage(target, internalFormat, width, height);
    }

    @Override
    public void generateMipmap(int target) {
        GLES20.glGenerateMipmap(target);
    }

    /**
     * offset plus size, in bytes, must stay inside the store allocated earlier by bufferData.
     */
    @Override
    public void bufferSubData(int target, int offset, int size, Buffer data) {
        GLES20.glBufferSubData(target, offset, size, data);
    }

    @Override
    public void colorMask(boolean r, boolean g, boolean b, boolean a) {
        GLES20.glColorMask(r, g, b, a);
    }

    /**
     * Returns -1 when name is not an active attribute of the linked program.
     */
    @Override
    public int getAttribLocation(int program, String name) {
        return GLES20.glGetAttribLocation(program, name);
    }

    @Override
    public void genFramebuffers(int n, IntBuffer framebuffers) {
        GLES20.glGenFramebuffers(n, framebuffers);
    }

    /**
     * Returns and clears one error flag at a time, so callers loop until GL_NO_ERROR to drain them
     * all.
     */
    @Override
    public int getError() {
        return GLES20.glGetError();
    }

    @Override
    public String getString(int name) {
        return GLES20.glGetString(name);
    }

    @Override
    public void disable(int cap) {
        GLES20.glDisable(cap);
    }

    @Override
    public void cullFace(int mode) {
        GLES20.glCullFace(mode);
    }

    /**
     * size is in bytes; a null data allocates the store without filling it.
     */
    @Override
    public void bufferData(int target, int size, Buffer data, int usage) {
        GLES20.glBufferData(target, size, data, usage);
    }

    @Override
    public void texParameteri(int target, int pname, int param) {
        GLES20.glTexParameteri(target, pname, param);
    }

    @Override
    public void disableVertexAttribArray(int location) {
        GLES20.glDisableVertexAttribArray(location);
    }

    @Override
    public void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer) {
        GLES20.glFramebufferRenderbuffer(target, attachment, renderbuffertarget, renderbuffer);
    }

    @Override
    public void enable(int cap) {
        GLES20.glEnable(cap);
    }

    /**
     * Returns -1 for a name that is not an active uniform; uniform calls given location -1 are
     * silently ignored.
     */
    @Override
    public int getUniformLocation(int program, String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    @Override
    public void drawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
    }

    /**
     * Returns 0 if the shader object could not be created.
     */
    @Override
    public int createShader(int type) {
        return GLES20.glCreateShader(type);
    }

    @Override
    public void attachShader(int program, int shader) {
        GLES20.glAttachShader(program, shader);
    }

    @Override
    public void useProgram(int program) {
        GLES20.glUseProgram(program);
    }

    @Override
    public String getShaderInfoLog(int shader) {
        return GLES20.glGetShaderInfoLog(shader);
    }

    @Override
    public void activeTexture(int texture) {
        GLES20.glActiveTexture(texture);
    }

    @Override
    public void depthFunc(int func) {
        GLES20.glDepthFunc(func);
    }

    @Override
    public void bindTexture(int target, int texture) {
        GLES20.glBindTexture(target, texture);
    }

    @Override
    public void uniform1i(int location, int x) {
        GLES20.glUniform1i(location, x);
    }

    /**
     * offset is a byte offset into the buffer bound to GL_ARRAY_BUFFER; stride 0 means the
     * attributes are tightly packed.
     */
    @Override
    public void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset) {
        GLES20.glVertexAttribPointer(indx, size, type, normalized, stride, offset);
    }

    @Override
    public void uniform4fv(int location, int count, FloatBuffer v) {
        GLES20.glUniform4fv(location, count, v);
    }

    @Override
    public void linkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    @Override
    public void clear(int mask) {
        GLES20.glClear(mask);
    }

    /**
     * A shader still attached to a program is only flagged and is freed once it is detached.
     */
    @Override
    public void deleteShader(int shaderId) {
        GLES20.glDeleteShader(shaderId);
    }

    @Override
    public void uniform1f(int location, float x1f) {
        GLES20.glUniform1f(location, x1f);
    }

    /**
     * A null data reserves texture storage without uploading any pixels.
     */
    @Override
    public void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer data) {
        GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, data);
    }

    @Override
    public void compileShader(int shader) {
        // Success is read afterwards through getShaderiv with GL_COMPILE_STATUS, and the failure
        // text through getShaderInfoLog.
        GLES20.glCompileShader(shader);
    }

}
