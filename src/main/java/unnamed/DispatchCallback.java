package unnamed;

/** Told when a dispatched event has been handled. */
public interface DispatchCallback {
}
