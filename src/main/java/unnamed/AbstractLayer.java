/*
 * Abstract layer type that adds nothing to LayerBase.
 */
package unnamed;

public abstract class AbstractLayer extends LayerBase {
}
