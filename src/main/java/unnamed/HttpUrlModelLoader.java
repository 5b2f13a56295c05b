/*
 * Turns an ImageUrl model into a load request whose stream fetcher reads that URL, using a timeout
 * taken from the decode options. Before that, it swaps in an equal URL instance already held in
 * the shared cache.
 */
package unnamed;

public class HttpUrlModelLoader implements SourceLoader {
    public static final CacheOption TIMEOUT_OPTION = CacheOption.forKeyAndValue(
            "com.bumptech.glide.load.model.stream.HttpGlideUrlLoader.Timeout",
            500 * 5);

    public final UrlCache cache;

    @Override
    public boolean handles(Object model) {
        // The cast means a model that is not an ImageUrl throws ClassCastException instead of
        // being declined.
        return canHandle((ImageUrl) model);
    }

    @Override
    public SourceLoader.LoadRequest buildLoadDataFromObject(Object model, int width, int height, DecodeOptions2 options) {
        return buildLoadData((ImageUrl) model, width, height, options);
    }

    public SourceLoader.LoadRequest buildLoadData(ImageUrl glideUrl, int width, int height, DecodeOptions2 options) {
        UrlCache urlCache = this.cache;
        if (urlCache != null) {
            // A hit replaces the argument with the stored instance, and a miss stores the URL as
            // its own value, so later equal URLs reuse one object.
            ImageUrl url = (ImageUrl) urlCache.get(glideUrl, 0, 0);
            if (url == null) {
                this.cache.put(glideUrl, 0, 0, glideUrl);
            } else {
                glideUrl = url;
            }
        }
        int timeout = (Integer) options.get(TIMEOUT_OPTION);
        return new SourceLoader.LoadRequest(glideUrl, new StreamFetcher(glideUrl, timeout));
    }

    public boolean canHandle(ImageUrl model) {
        return true;
    }

    public HttpUrlModelLoader(UrlCache cache) {
        this.cache = cache;
    }

    public static class Factory implements SourceLoaderFactory {
        public final UrlCache cache = new UrlCache(500L);

        @Override
        public SourceLoader build(LoaderRegistry registry) {
            return new HttpUrlModelLoader(cache);
        }
    }
}
