package unnamed;

import android.widget.ImageView;

import com.bumptech.glide.RequestManager;

/**
 * One image request of the Glide stand-in (stubs/com/bumptech/glide): built by its RequestManager
 * as new RequestBuilder(manager, resourceClass, model), set up by the chained calls, and run by
 * into(view), which hands it to RequestManager.load(...).
 */
public class RequestBuilder {
    public final RequestManager manager;
    public final Class<?> resourceClass;
    public Object model;
    public int placeholderId;
    public int errorId;
    public int width = -1;
    public int height = -1;
    public boolean centerCrop;
    public CacheKey signature;
    public DiskCache diskCache = DiskCache.DEFAULT;
    public FadeTransitions transition;
    public Object listener;

    public RequestBuilder(RequestManager manager, Class<?> resourceClass, Object model) {
        this.manager = manager;
        this.resourceClass = resourceClass;
        this.model = model;
    }

    public RequestBuilder load(Object model) {
        this.model = model;
        return this;
    }

    /** The key that tells versions of the same model apart (e.g. a file's modification time). */
    public RequestBuilder signature(CacheKey signature) {
        this.signature = signature;
        return this;
    }

    public RequestBuilder diskCacheStrategy(DiskCache diskCache) {
        this.diskCache = diskCache;
        return this;
    }

    /** Takes the decoded size of the options, and from full options their placeholder and error. */
    public RequestBuilder apply(BaseOptions options) {
        if (options.overrideWidth > 0 && options.overrideHeight > 0) {
            override(options.overrideWidth, options.overrideHeight);
        }
        if (options instanceof ImageTransform) {
            ImageTransform t = (ImageTransform) options;
            if (t.placeholderId != 0) placeholderId = t.placeholderId;
            if (t.errorId != 0) errorId = t.errorId;
            if (t.signature != null) signature = t.signature;
        }
        return this;
    }

    public RequestBuilder placeholder(int drawableId) {
        this.placeholderId = drawableId;
        return this;
    }

    public RequestBuilder error(int drawableId) {
        this.errorId = drawableId;
        return this;
    }

    public RequestBuilder transition(FadeTransitions transition) {
        this.transition = transition;
        return this;
    }

    public RequestBuilder override(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public RequestBuilder centerCrop() {
        this.centerCrop = true;
        return this;
    }

    /** The request's listener; the stand-in reports nothing to it. */
    public RequestBuilder listener(Object listener) {
        this.listener = listener;
        return this;
    }

    public void into(ImageView view) {
        manager.load(model, resourceClass, view, placeholderId, errorId, width, height, centerCrop);
    }
}
