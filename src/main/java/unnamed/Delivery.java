/*
 * Marker interface that extends Function and declares no members of its own.
 */
package unnamed;

public interface Delivery extends Function {}
