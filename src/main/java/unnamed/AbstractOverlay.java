/*
 * Abstract subtype of Overlay that adds no members of its own.
 */
package unnamed;

public abstract class AbstractOverlay extends Overlay {

}
