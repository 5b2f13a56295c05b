package unnamed;

/**
 * The render job of one tile: the tile (task) and the map settings it is drawn with. Two jobs for
 * the same tile and settings are equal, so a tile queued twice is rendered once.
 */
public class TaskIterator {
    public final Task task;
    public final Settings2 config;

    public TaskIterator(Task task, Settings2 config) {
        this.task = task;
        this.config = config;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TaskIterator)) return false;
        TaskIterator other = (TaskIterator) o;
        return task.equals(other.task) && config == other.config;
    }

    @Override
    public int hashCode() {
        return task.hashCode() * 31 + System.identityHashCode(config);
    }
}
