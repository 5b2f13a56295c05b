/*
 * Narrows the return type of ImageTransform's fluent methods to ImageRequestOptions so that
 * chained calls keep the subclass type. Each override passes its arguments unchanged to the
 * superclass and casts the returned object. A chain such as centerCrop().setPriority(p).freeze()
 * therefore stays typed as ImageRequestOptions throughout. The cast throws ClassCastException if
 * the superclass method returns an object of any other runtime type.
 */
package unnamed;

import android.content.res.Resources;

public final class ImageRequestOptions extends ImageTransform implements Cloneable {
    @Override
    public ImageRequestOptions setResourceClass(Class resourceClass) {
        // Like every override below, this adds no logic beyond the superclass call and the cast.
        return (ImageRequestOptions) super.setResourceClass(resourceClass);
    }

    @Override
    public ImageRequestOptions setCachePolicy(CachePolicy cachePolicy) {
        return (ImageRequestOptions) super.setCachePolicy(cachePolicy);
    }

    @Override
    public ImageRequestOptions setScaling(ScalingPolicy scaling) {
        return (ImageRequestOptions) super.setScaling(scaling);
    }

    @Override
    public ImageRequestOptions setError(int errorId) {
        return (ImageRequestOptions) super.setError(errorId);
    }

    @Override
    public ImageRequestOptions centerCrop() {
        return (ImageRequestOptions) super.centerCrop();
    }

    @Override
    public ImageRequestOptions centerInside() {
        return (ImageRequestOptions) super.centerInside();
    }

    @Override
    public ImageRequestOptions fitCenter() {
        return (ImageRequestOptions) super.fitCenter();
    }

    @Override
    public ImageRequestOptions circleCrop() {
        return (ImageRequestOptions) super.circleCrop();
    }

    /**
     * The one-size and width-and-height overloads are each forwarded as they are; neither one
     * converts to the other here.
     */
    @Override
    public ImageRequestOptions setOverrideSize(int size) {
        return (ImageRequestOptions) super.setOverrideSize(size);
    }

    @Override
    public ImageRequestOptions setOverrideSize(int width, int height) {
        return (ImageRequestOptions) super.setOverrideSize(width, height);
    }

    @Override
    public ImageRequestOptions setPlaceholder(int placeholderId) {
        return (ImageRequestOptions) super.setPlaceholder(placeholderId);
    }

    @Override
    public ImageRequestOptions setPriority(LoadPriority priority) {
        return (ImageRequestOptions) super.setPriority(priority);
    }

    /**
     * The option and its value go to the superclass untouched, with no check that the value's type
     * matches the option.
     */
    @Override
    public ImageRequestOptions setOption(CacheOption option, Object value) {
        return (ImageRequestOptions) super.setOption(option, value);
    }

    /**
     * The signature object is passed through to ImageTransform.sign unchanged, and the result is
     * cast like the setters' results.
     */
    @Override
    public ImageRequestOptions sign(CacheKey signature) {
        return (ImageRequestOptions) super.sign(signature);
    }

    @Override
    public ImageRequestOptions setSizeMultiplier(float multiplier) {
        return (ImageRequestOptions) super.setSizeMultiplier(multiplier);
    }

    @Override
    public ImageRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public ImageRequestOptions setTheme(Resources.Theme theme) {
        return (ImageRequestOptions) super.setTheme(theme);
    }

    @Override
    public ImageRequestOptions setTransform(Transformation2 transformation) {
        return (ImageRequestOptions) super.setTransform(transformation);
    }

    @Override
    public ImageRequestOptions setPooled(boolean pooled) {
        return (ImageRequestOptions) super.setPooled(pooled);
    }

    /**
     * Delegates to ImageTransform.apply with the other options object; only the return type
     * differs from the superclass method.
     */
    @Override
    public ImageRequestOptions apply(BaseOptions other) {
        return (ImageRequestOptions) super.apply(other);
    }

    /**
     * Returns whatever ImageTransform.freeze returns, cast to this type.
     */
    @Override
    public ImageRequestOptions freeze() {
        return (ImageRequestOptions) super.freeze();
    }

    /**
     * Cloneable is declared on this class; the copy returned by ImageTransform.clone is cast back
     * to ImageRequestOptions.
     */
    @Override
    public ImageRequestOptions clone() {
        return (ImageRequestOptions) super.clone();
    }
}
