package unnamed;

/** Decides the next input of an iteration from the current one and its result; null stops. */
public interface Accumulator {
	Object next(Object current, Object result);
}
