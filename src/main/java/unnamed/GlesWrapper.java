package unnamed;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Each method forwards its arguments unchanged to the matching GLES20 call, so every method must
 * run on a thread with a current GL context.
 */
public class GlesWrapper implements GlesApi {

    @Override
    public void genBuffers(int i, IntBuffer intBuffer) {
        // Writes i new names starting at the buffer's current position.
        GLES20.glGenBuffers(i, intBuffer);
    }

    @Override
    public void enableVertexAttribArray(int location) {
        GLES20.glEnableVertexAttribArray(location);
    }

    @Override
    public void frontFace(int mode) {
        GLES20.glFrontFace(mode);
    }

    @Override
    public void genRenderbuffers(int i1, IntBuffer buff) {
        GLES20.glGenRenderbuffers(i1, buff);
    }

    @Override
    public void deleteTextures(int i, IntBuffer buff) {
        GLES20.glDeleteTextures(i, buff);
    }

    @Override
    public void blendFunc(int sfactor, int dfactor) {
        GLES20.glBlendFunc(sfactor, dfactor);
    }

    @Override
    public void clearStencil(int i) {
        GLES20.glClearStencil(i);
    }

    @Override
    public void texParameterf(int i, int param, float texWrapS) {
        GLES20.glTexParameterf(i, param, texWrapS);
    }

    @Override
    public void bindFramebuffer(int i, int i1) {
        GLES20.glBindFramebuffer(i, i1);
    }

    @Override
    public void uniform3fv(int i, int i1, FloatBuffer floatBuffer) {
        GLES20.glUniform3fv(i, i1, floatBuffer);
    }

    @Override
    public void lineWidth(float width) {
        GLES20.glLineWidth(width);
    }

    @Override
    public void drawElements(int i, int i1, int i2, int i3) {
        // The last argument is a byte offset into the bound element array buffer, not a
        // client-side pointer, so an element buffer must be bound.
        GLES20.glDrawElements(i, i1, i2, i3);
    }

    @Override
    public int checkFramebufferStatus(int target) {
        // Returns GL_FRAMEBUFFER_COMPLETE only when the bound framebuffer can be rendered to.
        return GLES20.glCheckFramebufferStatus(target);
    }

    @Override
    public void deleteBuffers(int i1, IntBuffer buff) {
        GLES20.glDeleteBuffers(i1, buff);
    }

    @Override
    public void depthMask(boolean on) {
        GLES20.glDepthMask(on);
    }

    @Override
    public void stencilOp(int i, int i1, int i2) {
        GLES20.glStencilOp(i, i1, i2);
    }

    @Override
    public void getShaderiv(int i, int i1, IntBuffer intBuffer) {
        // After compileShader, query GL_COMPILE_STATUS here and read getShaderInfoLog on failure.
        GLES20.glGetShaderiv(i, i1, intBuffer);
    }

    @Override
    public void bindRenderbuffer(int i, int i1) {
        GLES20.glBindRenderbuffer(i, i1);
    }

    @Override
    public void shaderSource(int i, String s) {
        GLES20.glShaderSource(i, s);
    }

    @Override
    public String getProgramInfoLog(int i) {
        return GLES20.glGetProgramInfoLog(i);
    }

    @Override
    public void viewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    @Override
    public void genTextures(int i1, IntBuffer buff) {
        GLES20.glGenTextures(i1, buff);
    }

    @Override
    public void getProgramiv(int i, int i1, IntBuffer intBuffer) {
        GLES20.glGetProgramiv(i, i1, intBuffer);
    }

    @Override
    public void bindBuffer(int i, int i1) {
        GLES20.glBindBuffer(i, i1);
    }

    @Override
    public void uniform2f(int location, float x, float y) {
        // Applies to the program currently selected by useProgram.
        GLES20.glUniform2f(location, x, y);
    }

    @Override
    public void stencilFunc(int i, int i1, int i2) {
        GLES20.glStencilFunc(i, i1, i2);
    }

    @Override
    public void deleteProgram(int programId) {
        GLES20.glDeleteProgram(programId);
    }

    @Override
    public int createProgram() {
        return GLES20.glCreateProgram();
    }

    @Override
    public void uniformMatrix4fv(int i, int i1, boolean b, FloatBuffer floatBuffer) {
        // OpenGL ES 2.0 requires the transpose flag to be false.
        GLES20.glUniformMatrix4fv(i, i1, b, floatBuffer);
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

    @Override
    public void renderbufferStorage(int target, int internalFormat, int width, int height) {
        GLES20.glRenderbufferStorage(target, internalFormat, width, height);
    }

    @Override
    public void generateMipmap(int target) {
        // The bound texture's base level must be defined before mipmaps are generated.
        GLES20.glGenerateMipmap(target);
    }

    @Override
    public void bufferSubData(int i, int i1, int i2, Buffer buff) {
        // The offset plus size must lie inside the store allocated earlier by bufferData.
        GLES20.glBufferSubData(i, i1, i2, buff);
    }

    @Override
    public void colorMask(boolean r, boolean g, boolean b, boolean a) {
        GLES20.glColorMask(r, g, b, a);
    }

    @Override
    public int getAttribLocation(int i, String s) {
        // Returns -1 when the name is not an active attribute of the linked program.
        return GLES20.glGetAttribLocation(i, s);
    }

    @Override
    public void genFramebuffers(int i, IntBuffer intBuffer) {
        GLES20.glGenFramebuffers(i, intBuffer);
    }

    @Override
    public int getError() {
        // Returns and clears one recorded error. Call it repeatedly until it returns GL_NO_ERROR
        // to drain all flags.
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

    @Override
    public void bufferData(int target, int size, Buffer data, int usage) {
        GLES20.glBufferData(target, size, data, usage);
    }

    @Override
    public void texParameteri(int i, int param, int texWrapS) {
        GLES20.glTexParameteri(i, param, texWrapS);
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

    @Override
    public int getUniformLocation(int i, String s) {
        // Returns -1 for a name that is not an active uniform; uniform calls made with -1 are
        // ignored.
        return GLES20.glGetUniformLocation(i, s);
    }

    @Override
    public void drawArrays(int mode, int first, int count) {
        GLES20.glDrawArrays(mode, first, count);
    }

    @Override
    public int createShader(int type) {
        return GLES20.glCreateShader(type);
    }

    @Override
    public void attachShader(int i, int i1) {
        GLES20.glAttachShader(i, i1);
    }

    @Override
    public void useProgram(int i) {
        GLES20.glUseProgram(i);
    }

    @Override
    public String getShaderInfoLog(int i) {
        return GLES20.glGetShaderInfoLog(i);
    }

    @Override
    public void activeTexture(int i) {
        GLES20.glActiveTexture(i);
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
    public void uniform1i(int location, int i) {
        GLES20.glUniform1i(location, i);
    }

    @Override
    public void vertexAttribPointer(int i, int i1, int i2, boolean b, int i3, int i4) {
        // The final argument is a byte offset into the currently bound array buffer.
        GLES20.glVertexAttribPointer(i, i1, i2, b, i3, i4);
    }

    @Override
    public void uniform4fv(int i, int i1, FloatBuffer floatBuffer) {
        GLES20.glUniform4fv(i, i1, floatBuffer);
    }

    @Override
    public void linkProgram(int program) {
        GLES20.glLinkProgram(program);
    }

    @Override
    public void clear(int mask) {
        GLES20.glClear(mask);
    }

    @Override
    public void deleteShader(int shaderId) {
        // A shader still attached to a program is only flagged, and it is freed after it is
        // detached.
        GLES20.glDeleteShader(shaderId);
    }

    @Override
    public void uniform1f(int location, float x1f) {
        GLES20.glUniform1f(location, x1f);
    }

    @Override
    public void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer data) {
        GLES20.glTexImage2D(target, level, internalFormat, width, height, border, format, type, data);
    }

    @Override
    public void compileShader(int shader) {
        GLES20.glCompileShader(shader);
    }

}
