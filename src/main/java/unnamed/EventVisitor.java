package unnamed;

/** Listener of {@link VisitorEvent}. */
public interface EventVisitor {
	void handle(VisitorEvent event);
}
