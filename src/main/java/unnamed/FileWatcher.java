package unnamed;

import android.os.FileObserver;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Watches a folder and tells its listener when a file whose name matches the pattern is
 * created, written, moved or deleted there.
 */
public class FileWatcher extends FileObserver {

	public interface Listener {
		void onEvent(int event, String dir, String file);
	}

	public static final int EVENTS = CREATE | CLOSE_WRITE | DELETE | MOVED_FROM | MOVED_TO;

	public final String dir;
	public final Listener listener;
	public final Pattern pattern;

	public FileWatcher(String dir, Listener listener, String regex) {
		super(new File(dir), EVENTS);
		this.dir = dir;
		this.listener = listener;
		this.pattern = Pattern.compile(regex);
	}

	@Override
	public void onEvent(int event, String path) {
		if (path == null || (event & EVENTS) == 0) return;
		if (pattern.matcher(path).matches()) {
			listener.onEvent(event & EVENTS, dir, path);
		}
	}
}
