/*
 * Lists, as an interface, the OpenGL ES 2.0 calls the drawing code needs, so drawing goes through
 * an instance of this type rather than through static GL calls. Arguments and results follow the
 * GL functions they mirror: object names are created and deleted through IntBuffers holding n
 * entries, and each call acts on the objects bound in the current GL context.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The GL ES 2.0 calls the map renderer makes, named after the GLES20 functions without the gl
 * prefix. GlesWrapper forwards each one to GLES20.
 */
public interface GlesApi {
    /**
     * Writes n new names into buffers from its position, so the buffer needs room for n ints.
     */
    void genBuffers(int n, IntBuffer buffers);
    void enableVertexAttribArray(int location);
    void frontFace(int mode);
    void genRenderbuffers(int n, IntBuffer renderbuffers);
    void deleteTextures(int n, IntBuffer textures);
    void blendFunc(int sfactor, int dfactor);
    void clearStencil(int s);
    void texParameterf(int target, int pname, float param);
    void bindFramebuffer(int target, int framebuffer);
    void uniform3fv(int location, int count, FloatBuffer v);
    void lineWidth(float width);
    void drawElements(int mode, int count, int type, int offset);
    /**
     * GL_FRAMEBUFFER_COMPLETE means the bound framebuffer can be drawn to; check it after
     * attaching textures or renderbuffers.
     */
    int checkFramebufferStatus(int target);
    void deleteBuffers(int n, IntBuffer buffers);
    void depthMask(boolean on);
    void stencilOp(int fail, int zfail, int zpass);
    void getShaderiv(int shader, int pname, IntBuffer params);
    void bindRenderbuffer(int target, int renderbuffer);
    void shaderSource(int shader, String string);
    String getProgramInfoLog(int program);
    void viewport(int x, int y, int width, int height);
    void genTextures(int n, IntBuffer textures);
    void getProgramiv(int program, int pname, IntBuffer params);
    void bindBuffer(int target, int buffer);
    void uniform2f(int location, float x, float y);
    void stencilFunc(int func, int ref, int mask);
    void deleteProgram(int programId);
    int createProgram();
    /**
     * In OpenGL ES 2.0 transpose must be false, so matrices are passed column-major.
     */
    void uniformMatrix4fv(int location, int count, boolean transpose, FloatBuffer value);
    void clearColor(float r, float g, float b, float a);
    void uniform4f(int location, float r, float g, float b, float a);
    void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
    void stencilMask(int mask);
    void renderbufferStorage(int target, int internalFormat, int width, int height);
    void generateMipmap(int target);
    void bufferSubData(int target, int offset, int size, Buffer data);
    void colorMask(boolean r, boolean g, boolean b, boolean a);
    int getAttribLocation(int program, String name);
    void genFramebuffers(int n, IntBuffer framebuffers);
    /**
     * Returns and clears one recorded error flag; repeat until GL_NO_ERROR to empty them all.
     */
    int getError();
    String getString(int name);
    void disable(int cap);
    void cullFace(int mode);
    /**
     * size is in bytes, so 100 floats take 400.
     */
    void bufferData(int target, int size, Buffer data, int usage);
    void texParameteri(int target, int pname, int param);
    void disableVertexAttribArray(int location);
    void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
    void enable(int cap);
    int getUniformLocation(int program, String name);
    void drawArrays(int mode, int first, int count);
    /**
     * A shader needs createShader, shaderSource and compileShader, then attachShader to a program
     * from createProgram, then linkProgram and useProgram, in that order.
     */
    int createShader(int type);
    void attachShader(int program, int shader);
    void useProgram(int program);
    String getShaderInfoLog(int shader);
    void activeTexture(int texture);
    void depthFunc(int func);
    void bindTexture(int target, int texture);
    void uniform1i(int location, int x);
    /**
     * With a buffer bound to GL_ARRAY_BUFFER, offset is a byte offset into it; stride 0 means
     * tightly packed.
     */
    void vertexAttribPointer(int indx, int size, int type, boolean normalized, int stride, int offset);
    void uniform4fv(int location, int count, FloatBuffer v);
    void linkProgram(int program);
    void clear(int mask);
    /**
     * A shader that is still attached is only flagged, and is freed when its program is deleted.
     */
    void deleteShader(int shaderId);
    void uniform1f(int location, float x1f);
    void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer data);
    void compileShader(int shader);
}
