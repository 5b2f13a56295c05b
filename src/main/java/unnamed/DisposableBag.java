package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The running tasks of a screen, cancelled together when it closes. */
public class DisposableBag {

	private final List<Disposable> items = new ArrayList<>();

	public DisposableBag() {
	}

	public synchronized void add(Disposable disposable) {
		items.add(disposable);
	}

	/** Cancels the tasks added so far; the bag stays usable. */
	public synchronized void clear() {
		for (Disposable d : items) d.dispose();
		items.clear();
	}

	public void dispose() {
		clear();
	}
}
