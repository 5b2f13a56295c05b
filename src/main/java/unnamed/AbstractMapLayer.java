/*
 * Declares an abstract map layer type that adds nothing to BaseLayer.
 */
package unnamed;

public abstract class AbstractMapLayer extends BaseLayer {

}
