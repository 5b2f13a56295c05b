/*
 * Source loader for media-store uris. accepts decides by the uri alone. load builds a request
 * keyed on the uri, with a uri fetcher, only when the requested size is supported and the decode
 * options ask for frame time -1; otherwise it returns null. Factory creates a new loader from its
 * context on each build call.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

public class MediaUriLoader implements SourceLoader {
    public final Context context;

    public MediaUriLoader(Context context) {
        // Keeps the application context, so the loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean accepts(Object model) {
        return handles((Uri) model);
    }

    @Override
    public SourceLoader.Request load(Object model, int width, int height, DecodeOptions2 options) {
        return buildLoadData((Uri) model, width, height, options);
    }

    public SourceLoader.Request buildLoadData(
            Uri uri, int width, int height, DecodeOptions2 options) {

        if (MediaStoreUtils.isSupportedSize(width, height) && isAllowed(options)) {
            return new SourceLoader.Request(new UriKey(uri), UriFetchers.create(context, uri));
        }

        return null;
    }

    public boolean handles(Uri uri) {
        return (MediaStoreUtils.isSupportedUri(uri));
    }

    // True only when the frame time option is present and set to -1.
    public final boolean isAllowed(DecodeOptions2 options) {

        Long videoFrameTimeUs = (Long) options.get(FrameOptions.FRAME_TIME);
        return videoFrameTimeUs != null && videoFrameTimeUs == -1;
    }

    public static class Factory implements SourceLoaderFactory {
        public final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public SourceLoader build(LoaderRegistry multiFactory) {
            return new MediaUriLoader(context);
        }
    }
}
