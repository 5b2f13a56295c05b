package unnamed;

/** Marker of function types (a lambda wrapped as an object). */
public interface Function {
}
