/*
 * A mutable set of image-load options in which every setter first calls checkNotFrozen, so once
 * freeze runs any further change throws IllegalStateException. apply merges another set field by
 * field and copies only values that differ from their defaults, so unset options never overwrite
 * set ones. clone is the way back to an editable set: it clears frozen and gives the copy its own
 * options map.
 */
package unnamed;

import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

/**
 * Options of an image request (Glide's request options): decoded size, scaling, placeholder and
 * error drawables, cache use, priority, signature, transformation. Each setter returns this so
 * calls chain; apply copies the options another set has changed; freeze makes them read-only.
 */
public class ImageTransform extends BaseOptions implements Cloneable {
    /**
     * Object.class is the unset marker that apply tests for.
     */
    public Class resourceClass = Object.class;
    public CachePolicy cachePolicy;
    public ScalingPolicy scaling;
    public int errorId;
    public int placeholderId;
    public LoadPriority priority;
    public Map<CacheOption, Object> options = new HashMap<>();
    public CacheKey signature;
    /**
     * 1 means full size, and apply treats 1 as unset, so merging another set never changes a
     * multiplier to 1.
     */
    public float sizeMultiplier = 1f;
    public boolean skipMemoryCache;
    public Resources.Theme theme;
    public Transformation2 transformation;
    public boolean pooled = true;
    /**
     * Only freeze sets this flag, and clone clears it on the copy.
     */
    public boolean frozen;

    public ImageTransform() {
    }

    public final void checkNotFrozen() {
        if (frozen) {
            throw new IllegalStateException("You cannot modify locked options");
        }
    }

    /**
     * Routed through setOverrideSize so that the frozen check also covers the inherited override
     * call.
     */
    @Override
    public ImageTransform override(int width, int height) {
        return setOverrideSize(width, height);
    }

    /** The same as override: decode to width x height. */
    public ImageTransform resize(int width, int height) {
        return setOverrideSize(width, height);
    }

    public ImageTransform setOverrideSize(int size) {
        return setOverrideSize(size, size);
    }

    public ImageTransform setOverrideSize(int width, int height) {
        checkNotFrozen();
        this.overrideWidth = width;
        this.overrideHeight = height;
        return this;
    }

    public ImageTransform setResourceClass(Class resourceClass) {
        checkNotFrozen();
        this.resourceClass = resourceClass;
        return this;
    }

    public ImageTransform setCachePolicy(CachePolicy cachePolicy) {
        checkNotFrozen();
        this.cachePolicy = cachePolicy;
        return this;
    }

    public ImageTransform setScaling(ScalingPolicy scaling) {
        checkNotFrozen();
        this.scaling = scaling;
        return this;
    }

    public ImageTransform setError(int errorId) {
        checkNotFrozen();
        this.errorId = errorId;
        return this;
    }

    public ImageTransform setPlaceholder(int placeholderId) {
        checkNotFrozen();
        this.placeholderId = placeholderId;
        return this;
    }

    public ImageTransform centerCrop() {
        return setScaling(ScalingPolicy.CENTER_OUTSIDE);
    }

    public ImageTransform centerInside() {
        return setScaling(ScalingPolicy.CENTER_INSIDE);
    }

    public ImageTransform fitCenter() {
        return setScaling(ScalingPolicy.FIT_CENTER);
    }

    public ImageTransform circleCrop() {
        return setScaling(ScalingPolicy.CIRCLE);
    }

    public ImageTransform setPriority(LoadPriority priority) {
        checkNotFrozen();
        this.priority = priority;
        return this;
    }

    public ImageTransform setOption(CacheOption option, Object value) {
        checkNotFrozen();
        options.put(option, value);
        return this;
    }

    public ImageTransform sign(CacheKey signature) {
        checkNotFrozen();
        this.signature = signature;
        return this;
    }

    public ImageTransform setSizeMultiplier(float multiplier) {
        checkNotFrozen();
        // Both ends are allowed; a value such as 1.5 or -0.1 throws before the field is touched.
        if (multiplier < 0f || multiplier > 1f) {
            throw new IllegalArgumentException("sizeMultiplier must be between 0 and 1");
        }
        this.sizeMultiplier = multiplier;
        return this;
    }

    public ImageTransform skipMemoryCache(boolean skipMemoryCache) {
        checkNotFrozen();
        this.skipMemoryCache = skipMemoryCache;
        return this;
    }

    public ImageTransform setTheme(Resources.Theme theme) {
        checkNotFrozen();
        this.theme = theme;
        return this;
    }

    public ImageTransform setTransform(Transformation2 transformation) {
        checkNotFrozen();
        this.transformation = transformation;
        return this;
    }

    public ImageTransform setPooled(boolean pooled) {
        checkNotFrozen();
        this.pooled = pooled;
        return this;
    }

    /** Takes the size of other, and every option other has set when other is an ImageTransform. */
    public ImageTransform apply(BaseOptions other) {
        checkNotFrozen();
        // A value of -1 in both fields means no size was asked for. If either is set, both are
        // copied, so another set at (64, -1) turns this one into (64, -1).
        if (other.overrideWidth != -1 || other.overrideHeight != -1) {
            this.overrideWidth = other.overrideWidth;
            this.overrideHeight = other.overrideHeight;
        }
        if (other instanceof ImageTransform) {
            ImageTransform o = (ImageTransform) other;
            if (o.resourceClass != Object.class) resourceClass = o.resourceClass;
            if (o.cachePolicy != null) cachePolicy = o.cachePolicy;
            if (o.scaling != null) scaling = o.scaling;
            if (o.errorId != 0) errorId = o.errorId;
            if (o.placeholderId != 0) placeholderId = o.placeholderId;
            if (o.priority != null) priority = o.priority;
            // All of the other set's entries are added, and they replace entries under the same
            // key.
            options.putAll(o.options);
            if (o.signature != null) signature = o.signature;
            if (o.sizeMultiplier != 1f) sizeMultiplier = o.sizeMultiplier;
            // Boolean flags only move away from their defaults: apply can turn skipMemoryCache on
            // and pooled off, never the reverse.
            if (o.skipMemoryCache) skipMemoryCache = true;
            if (o.theme != null) theme = o.theme;
            if (o.transformation != null) transformation = o.transformation;
            if (!o.pooled) pooled = false;
        }
        return this;
    }

    public ImageTransform freeze() {
        // Permanent for this instance; afterwards every setter, override and apply throws.
        this.frozen = true;
        return this;
    }

    /** A copy that may be changed again. */
    @Override
    public ImageTransform clone() {
        try {
            ImageTransform copy = (ImageTransform) super.clone();
            // super.clone is shallow, so the map is copied to keep puts on the copy out of this
            // instance; signature, theme and transformation stay shared.
            copy.options = new HashMap<>(options);
            // Cloning a frozen set therefore yields an editable one.
            copy.frozen = false;
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable; the exception is wrapped so
            // clone declares no checked exception.
            throw new RuntimeException(e);
        }
    }
}
