package unnamed;

/** Receives the map gestures (press, long press, tap, double tap); true when it used one. */
public interface GestureHandler {
	boolean handleGesture(StateConstants gesture, ValueSource2 event);
}
