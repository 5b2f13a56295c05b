/*
 * Resolves media-store content URIs to local File objects for an image-loading pipeline. The
 * Factory builds a loader bound to a Context. buildLoadData pairs a SourceKey for the URI with a
 * LocalUriFetcher. That fetcher queries the content resolver for the _data column and hands the
 * callback either a File or a FileNotFoundException.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

public final class ContentUriFileLoader implements ModelLoader {
    public final Context context;

    /**
     * Only URIs that MediaStoreUris.isMediaUri accepts are claimed; handles feeds every model
     * through here after casting it to Uri.
     */
    public boolean canHandle(Uri uri) {
        return MediaStoreUris.isMediaUri(uri);
    }

    public static final class Factory implements ModelLoaderFactory {
        public final Context context;

        public Factory(Context context) {
            this.context = context;
        }

        @Override
        public ModelLoader build(LoaderRegistry multiFactory) {
            return new ContentUriFileLoader(this.context);
        }
    }

    public static class LocalUriFetcher implements DataFetcher {
        public static final String[] DATA_PROJECTION = {"_data"};
        public final Context context;
        public final Uri uri;

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        public LocalUriFetcher(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public Class getDataClass() {
            return File.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(Transformation2 priority, DataFetcher.Callback callback) {
            // Only the _data column is projected and there is no selection, so the first row of
            // the result is taken as the file path.
            Cursor query = this.context.getContentResolver().query(this.uri, DATA_PROJECTION, (String) null, (String[]) null, (String) null);
            String path = null;
            if (query != null) {
                try {
                    // The cursor is closed in finally, so it is released even when
                    // getColumnIndexOrThrow throws because the column is absent.
                    if (query.moveToFirst()) {
                        path = query.getString(query.getColumnIndexOrThrow("_data"));
                    }
                } finally {
                    query.close();
                }
            }
            // A null cursor, an empty result and an empty column value all end in onLoadFailed, so
            // onDataReady only ever receives a non-empty path.
            if (TextUtils.isEmpty(path)) {
                callback.onLoadFailed(new FileNotFoundException("Failed to find file path for: " + this.uri));
                return;
            }
            callback.onDataReady(new File(path));
        }
    }

    @Override
    public boolean handles(Object model) {
        // The cast is unchecked, so a model that is not a Uri raises ClassCastException.
        return canHandle((Uri) model);
    }

    public ContentUriFileLoader(Context context) {
        this.context = context;
    }

    @Override
    public ModelLoader.LoadData buildLoadData(Object model, int width, int height, DecodeOptions2 options) {
        return createLoadData((Uri) model, width, height, options);
    }

    public ModelLoader.LoadData createLoadData(Uri uri, int width, int height, DecodeOptions2 options) {
        // Width, height and options are ignored, so the cache key depends on the URI alone.
        return new ModelLoader.LoadData(new SourceKey(uri), new LocalUriFetcher(this.context, uri));
    }
}
