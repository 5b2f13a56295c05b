package unnamed;

/** A filter expression built by a ValueFactory. */
public interface Expression {
}
