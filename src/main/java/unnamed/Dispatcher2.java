package unnamed;

/**
 * A query filter that hands the matching records to its target handler.
 */
public class Dispatcher2 {
    public EventHandler target;

    public Dispatcher2(EventHandler target) {
        this.target = target;
    }
}
