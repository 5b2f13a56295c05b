/*
 * Both getters return the same executor. It runs a task inline when called on the main thread and
 * otherwise posts it to the main looper.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs tasks on the UI thread. */
public class MainScheduler {

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());
	private static final Executor MAIN = command -> {
		if (Looper.myLooper() == Looper.getMainLooper()) command.run();
		else HANDLER.post(command);
	};

	public static Executor mainThread() {
		return MAIN;
	}

	public static Executor get() {
		return MAIN;
	}
}
