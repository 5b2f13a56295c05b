/*
 * Logger factory that caches one QueuedLogger per name and gives each the same event queue, so
 * every logger posts into one shared queue. Lookups, reset and listing all synchronize on the
 * context. The postInitialized flag is passed only to loggers created after markPostInitialized,
 * so loggers already cached keep the value they were built with.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.ILoggerFactory;

/**
 * Implementation of {@link ILoggerFactory} that produces
 * {@link QueuedLogger } instances.
 */
public class LoggerContext implements ILoggerFactory {

    public boolean postInitialized = false;
    public final Map loggers = new HashMap();
    public final LinkedBlockingQueue eventQueue = new LinkedBlockingQueue();

    public LoggerContext() {
    }

    @Override
    public synchronized LogSink getLogger (String name) {
        QueuedLogger logger = (QueuedLogger) loggers.get(name);
        if (logger == null) {
            logger = new QueuedLogger(name, eventQueue, postInitialized);
            loggers.put(name, logger);
        }
        return logger;
    }

    public synchronized void reset() {
        // After the clear, later lookups build fresh loggers, and events still waiting in the
        // queue are dropped.
        loggers.clear();
        eventQueue.clear();
    }

    public LinkedBlockingQueue getEventQueue() {
        return eventQueue;
    }

    public synchronized List getLoggerList() {
        return new ArrayList (loggers.values());
    }

    public void markPostInitialized() {
        postInitialized = true;
    }
}
