/*
 * Declares the calls a renderer accepts: lookups of attribute locations, uniform locations and
 * textures by name, setters for render state such as mode, colors, light, fog, shadow, camera,
 * matrix and material, and queries for depth, enabled and dirty state.
 */
package unnamed;

public interface RenderBridge {
    int getAttribLocation(String name);

    float getDepth();

    DoubleRect getTexture(String name);

    int getUniformLocation(String name);

    void setRenderMode(int mode);

    void setColors(float[] values);

    void setSampler(Sampler sampler, FontStyle fontStyle);

    void setLight(Alignment alignment);

    void setSpecular(float value);

    void setOpacity(float value);

    boolean isEnabled();

    void setFog(ColorName colorName);

    void setShadow(Shadow shadow);

    boolean isDirty();

    void setCamera(Camera camera);

    void setMatrix(Matrix2 matrix);

    void setMaterial(Material material);

    void setTransform(Point2D transform);
}
