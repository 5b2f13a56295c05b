/*
 * Holds two process-wide pools that are built when the class is first used. One is an unbounded
 * cached pool for blocking I/O work. The other is a fixed pool sized to the processor count, with
 * a minimum of two threads. Both pools make daemon threads, named per pool, so they do not keep
 * the JVM from exiting.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Background threads for tasks: io() for file and network work, background() for computing. */
public class ThreadSchedulers {

	private static final ExecutorService IO = Executors.newCachedThreadPool(factory("io"));
	private static final ExecutorService BACKGROUND = Executors.newFixedThreadPool(
			Math.max(2, Runtime.getRuntime().availableProcessors()), factory("bg"));

	private static ThreadFactory factory(final String name) {
		final AtomicInteger count = new AtomicInteger();
		return r -> {
			Thread t = new Thread(r, name + "-" + count.incrementAndGet());
			t.setDaemon(true);
			return t;
		};
	}

	public static Executor io() {
		return IO;
	}

	public static Executor background() {
		return BACKGROUND;
	}
}
