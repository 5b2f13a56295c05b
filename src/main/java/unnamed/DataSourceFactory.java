package unnamed;

import android.content.Context;

public abstract class DataSourceFactory {

    /**
     * Returns a new {@link DataSource} for the given context. The cache argument is not used.
     *
     * @param context    the context
     * @param options    {@link Options2} for setting up the {@link DataSource}
     * @param loader     {@link Loader} passed to the data source
     * @param earlyCache ignored
     * @return a new {@link DataSource}
     */
    public static DataSource create(Context context, Options2 options, Loader loader, Cache earlyCache) {
        // earlyCache is never used; every call builds a new DefaultDataSource from the other three
        // arguments.
        return new DefaultDataSource(context, options, loader);
    }
}
