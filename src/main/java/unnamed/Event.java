package unnamed;

/** An event handed to the listeners of a ListenerRegistry. */
public class Event {
}
