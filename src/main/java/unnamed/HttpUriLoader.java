/*
 * Glide model loader that turns a Uri into a GlideUrl built from its string form and passes it to
 * the delegate loader. handles accepts only Uris whose scheme is http or https.
 */
package unnamed;

import android.net.Uri;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Loads http and https {@link Uri Uris} through a supplied
 * {@link ModelLoader} for {@link GlideUrl GlideUrls}.
 */
public class HttpUriLoader implements ModelLoader {
    public final ModelLoader delegate;

    public static final Set HTTP_SCHEMES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("http", "https")));

    /**
     * Factory that creates {@link HttpUriLoader}s.
     */
    public static class Factory implements ModelLoaderFactory {
        @Override
        public ModelLoader build(GlideContext context) {
            // Asks the context for the loader keyed by GlideUrl and InputStream and wraps it, so
            // the actual fetching stays with that loader.
            return new HttpUriLoader(context.build(GlideUrl.class, InputStream.class));
        }

    }

    public HttpUriLoader(ModelLoader delegate) {
        this.delegate = delegate;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, DecodeOptions2 options) {
        return buildUriLoadData((Uri) model, width, height, options);
    }

    public ModelLoader.LoadData buildUriLoadData(Uri uri, int width, int height, DecodeOptions2 options) {
        GlideUrl glideUrl = new GlideUrl(uri.toString());
        return delegate.buildLoadData(glideUrl, width, height, options);
    }

    @Override
    public boolean handles(Object model) {
        // The model is cast unchecked, so a model that is not a Uri throws ClassCastException. A
        // Uri without a scheme yields null, which the set does not contain. The match is
        // case-sensitive.
        return isHttpUri((Uri) model);
    }

    public boolean isHttpUri(Uri uri) {
        return HTTP_SCHEMES.contains(uri.getScheme());
    }

}
