package unnamed;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * The GL ES 2.0 calls the map renderer makes, named after the GLES20 functions without the gl
 * prefix. GlesWrapper forwards each one to GLES20.
 */
public interface GlesApi {
    void genBuffers(int i, IntBuffer intBuffer);
    void enableVertexAttribArray(int location);
    void frontFace(int mode);
    void genRenderbuffers(int i1, IntBuffer buff);
    void deleteTextures(int i, IntBuffer buff);
    void blendFunc(int sfactor, int dfactor);
    void clearStencil(int i);
    void texParameterf(int i, int param, float texWrapS);
    void bindFramebuffer(int i, int i1);
    void uniform3fv(int i, int i1, FloatBuffer floatBuffer);
    void lineWidth(float width);
    void drawElements(int i, int i1, int i2, int i3);
    int checkFramebufferStatus(int target);
    void deleteBuffers(int i1, IntBuffer buff);
    void depthMask(boolean on);
    void stencilOp(int i, int i1, int i2);
    void getShaderiv(int i, int i1, IntBuffer intBuffer);
    void bindRenderbuffer(int i, int i1);
    void shaderSource(int i, String s);
    String getProgramInfoLog(int i);
    void viewport(int x, int y, int width, int height);
    void genTextures(int i1, IntBuffer buff);
    void getProgramiv(int i, int i1, IntBuffer intBuffer);
    void bindBuffer(int i, int i1);
    void uniform2f(int location, float x, float y);
    void stencilFunc(int i, int i1, int i2);
    void deleteProgram(int programId);
    int createProgram();
    void uniformMatrix4fv(int i, int i1, boolean b, FloatBuffer floatBuffer);
    void clearColor(float r, float g, float b, float a);
    void uniform4f(int location, float r, float g, float b, float a);
    void framebufferTexture2D(int target, int attachment, int textarget, int texture, int level);
    void stencilMask(int mask);
    void renderbufferStorage(int target, int internalFormat, int width, int height);
    void generateMipmap(int target);
    void bufferSubData(int i, int i1, int i2, Buffer buff);
    void colorMask(boolean r, boolean g, boolean b, boolean a);
    int getAttribLocation(int i, String s);
    void genFramebuffers(int i, IntBuffer intBuffer);
    int getError();
    String getString(int name);
    void disable(int cap);
    void cullFace(int mode);
    void bufferData(int target, int size, Buffer data, int usage);
    void texParameteri(int i, int param, int texWrapS);
    void disableVertexAttribArray(int location);
    void framebufferRenderbuffer(int target, int attachment, int renderbuffertarget, int renderbuffer);
    void enable(int cap);
    int getUniformLocation(int i, String s);
    void drawArrays(int mode, int first, int count);
    int createShader(int type);
    void attachShader(int i, int i1);
    void useProgram(int i);
    String getShaderInfoLog(int i);
    void activeTexture(int i);
    void depthFunc(int func);
    void bindTexture(int target, int texture);
    void uniform1i(int location, int i);
    void vertexAttribPointer(int i, int i1, int i2, boolean b, int i3, int i4);
    void uniform4fv(int i, int i1, FloatBuffer floatBuffer);
    void linkProgram(int program);
    void clear(int mask);
    void deleteShader(int shaderId);
    void uniform1f(int location, float x1f);
    void texImage2D(int target, int level, int internalFormat, int width, int height, int border, int format, int type, Buffer data);
    void compileShader(int shader);
}
