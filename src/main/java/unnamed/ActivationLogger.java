package unnamed;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helper for the activation framework. Messages go to the
 * "javax.activation" logger and, when the "javax.activation.debug"
 * system property is set, also to standard output.
 **/
public abstract class ActivationLogger {
    /**
     * The level for logging messages.
     */
    public static final Level logLevel = Level.FINE;
    /**
     * Flag indicating whether we are in "debug" mode.
     */
    public static boolean debugEnabled = false;
    /**
     * The Logger.
     */
    public static Logger logger;

    static {
        // Reading a system property can throw a SecurityException under a security manager. Debug
        // mode then stays off.
        try {
            debugEnabled = Boolean.getBoolean("javax.activation.debug");
        } catch (Throwable thr) {
        }
        logger = Logger.getLogger("javax.activation");
    }

    /**
     * Lets callers skip building a message that would be dropped.
     */
    public static boolean isLoggable() {
        return debugEnabled || logger.isLoggable(logLevel);
    }

    /**
     * Log a message if system debug is enabled or logging is enabled at
     * logLevel and above.
     *
     * @param mesg String to log if logging enabled or system is in debug mode.
     **/
    public static void logMessage(String mesg) {
        if (debugEnabled) {
            System.out.println(mesg);
        }
        // The logger always gets the message, and its own level settings decide whether it is
        // kept.
        logger.log(logLevel, mesg);
    }

    /**
     * Log an exception with message if system debug is enabled or logging
     * is enabled at logLevel and above.
     *
     * @param mesg String to log if logging enabled or system is in debug mode.
     * @param exc  Exception which caused the log event.
     **/
    public static void logException(String mesg, Throwable exc) {
        if (debugEnabled) {
            System.out.println(mesg + "; Exception: " + exc);
        }
        logger.log(logLevel, mesg, exc);
    }


}
