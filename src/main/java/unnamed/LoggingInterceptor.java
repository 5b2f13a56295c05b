package unnamed;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Logs the requests and responses of an API client (OkHttp's logging interceptor), by default to
 * logcat under "omm->", at the chosen level of detail.
 */
public class LoggingInterceptor implements Interceptor {

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    /** Where the lines go. */
    public interface Logger {
        void log(String message);
    }

    private final HttpLoggingInterceptor delegate;

    public LoggingInterceptor() {
        this(ApiHost::log);
    }

    public LoggingInterceptor(Logger logger) {
        delegate = new HttpLoggingInterceptor(logger::log);
    }

    public void setLevel(Level level) {
        delegate.setLevel(HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return delegate.intercept(chain);
    }
}
