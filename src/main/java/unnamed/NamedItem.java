/*
 * Marker interface: extends State and declares no members of its own.
 */
package unnamed;

public interface NamedItem extends State {
}
