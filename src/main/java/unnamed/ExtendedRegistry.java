/*
 * Marker subtype of Function that adds no members of its own.
 */
package unnamed;

public interface ExtendedRegistry extends Function {
}
