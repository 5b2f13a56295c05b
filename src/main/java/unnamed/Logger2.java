package unnamed;

import android.util.Log;

/**
 * Abstract base class for logging.
 */
public abstract class Logger2 {

    public static final int MAX_TAG_LENGTH = 20;
    public static final Object LOCK = new Object();
    public static volatile Logger2 logger = null;

    public Logger2(int loggingLevel) {
    }

    /**
     * A utility method that returns the singleton instance of the Logger.  If
     * the current logger singleton is null, a default logger will be created.
     *
     * @return The singleton {@link Logger2} instance
     */
    public static Logger2 getLogger() {
        synchronized (LOCK) {
            if (logger == null) {
                logger = new LogcatLogger(Log.DEBUG);
            }
            return logger;
        }
    }

    /**
     * Sets the static {@link Logger2} instance.
     *
     * @param newLogger The new logger
     */
    public static void setLogger(Logger2 newLogger) {
        synchronized (LOCK) {
            logger = newLogger;
        }
    }

    /**
     * Returns a compact tag suitable for logging.
     *
     * @param tag A tag to compact
     * @return A compact tag
     */
    public static String createTag(String tag) {
        int tagLength = tag.length();
        StringBuilder tagBuilder = new StringBuilder(23);
        tagBuilder.append("WM-");
        if (tagLength >= MAX_TAG_LENGTH) {
            tagBuilder.append(tag.substring(0, MAX_TAG_LENGTH));
        } else {
            tagBuilder.append(tag);
        }
        return tagBuilder.toString();
    }

    /**
     * Log debugging messages.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void debug(String tag, String message);

    /**
     * Log debugging messages and an associated throwable.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param throwable The {@link Throwable} to be logged.
     */
    public abstract void debugWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log error messages.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void error(String tag, String message);

    /**
     * Log error messages and an associated throwable.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like to be logged.
     * @param throwable The {@link Throwable} to be logged.
     */
    public abstract void errorWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log information messages.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void info(String tag, String message);

    /**
     * Log information messages and an associated throwable.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param throwable The {@link Throwable} to be logged.
     */
    public abstract void infoWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Log verbose messages.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void verbose(String tag, String message);

    /**
     * Log warning messages.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     */
    public abstract void warning(String tag, String message);

    /**
     * Log warning messages and an associated throwable.
     *
     * @param tag     Used to identify the source of a log message. It usually identifies
     *                the class or activity where the log call occurs.
     * @param message The message you would like logged.
     * @param throwable The {@link Throwable} to be logged.
     */
    public abstract void warningWithThrowable(String tag, String message, Throwable throwable);

    /**
     * Default logger that writes statements at or above its logging level to logcat.
     */
    public static class LogcatLogger extends Logger2 {

        public final int mLoggingLevel;

        public LogcatLogger(int loggingLevel) {
            super(loggingLevel);
            mLoggingLevel = loggingLevel;
        }

        @Override
        public void debug(String tag, String message) {
            if (mLoggingLevel <= Log.DEBUG) {
                Log.d(tag, message);
            }
        }

        @Override
        public void debugWithThrowable(String tag, String message, Throwable throwable) {
            if (mLoggingLevel <= Log.DEBUG) {
                Log.d(tag, message, throwable);
            }
        }

        @Override
        public void error(String tag, String message) {
            if (mLoggingLevel <= Log.ERROR) {
                Log.e(tag, message);
            }
        }

        @Override
        public void errorWithThrowable(String tag, String message, Throwable throwable) {
            if (mLoggingLevel <= Log.ERROR) {
                Log.e(tag, message, throwable);
            }
        }

        @Override
        public void info(String tag, String message) {
            if (mLoggingLevel <= Log.INFO) {
                Log.i(tag, message);
            }
        }

        @Override
        public void infoWithThrowable(String tag, String message, Throwable throwable) {
            if (mLoggingLevel <= Log.INFO) {
                Log.i(tag, message, throwable);
            }
        }

        @Override
        public void verbose(String tag, String message) {
            if (mLoggingLevel <= Log.VERBOSE) {
                Log.v(tag, message);
            }
        }

        @Override
        public void warning(String tag, String message) {
            if (mLoggingLevel <= Log.WARN) {
                Log.w(tag, message);
            }
        }

        @Override
        public void warningWithThrowable(String tag, String message, Throwable throwable) {
            if (mLoggingLevel <= Log.WARN) {
                Log.w(tag, message, throwable);
            }
        }
    }
}
