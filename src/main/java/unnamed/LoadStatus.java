package unnamed;

import java.util.ArrayList;

/**
 * The maps found in the maps folder, as the last load left them, and what happened to the folder
 * since (the folder watcher logs its events here; stale is then set until the next reload).
 */
public class LoadStatus {

	/** What a load of the maps folder ran into. */
	public static class LoadResult {
		/** Files that could not be read, with the reason when known. */
		public final ArrayList<String> errors = new ArrayList<>();
		/** Things to tell the user that did not stop a map from loading. */
		public final ArrayList<String> warnings = new ArrayList<>();
		/** Datums named by maps that the app does not know. */
		public final ArrayList<String> missingDatums = new ArrayList<>();
	}

	public static final LoadStatus instance = new LoadStatus();

	public final MapRootLoader loader = new MapRootLoader();
	/** Folder events since the last reload, as "type path message", the last 100 at most. */
	public final ArrayList<String> events = new ArrayList<>();
	public boolean stale;

	public static LoadStatus getInstance() {
		return instance;
	}

	public synchronized ArrayList getItems() {
		return loader.getMaps();
	}

	public synchronized void reload() {
		loader.reloadMaps(false, false, null);
		events.clear();
		stale = false;
	}

	/** An event of the maps folder: its type, the path and a message. */
	public synchronized void log(int type, String path, String message) {
		if (events.size() >= 100) events.remove(0);
		events.add(type + " " + path + " " + message);
		stale = true;
	}
}
