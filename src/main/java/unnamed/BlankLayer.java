/*
 * A LayerBase subclass that adds no members of its own and inherits all of its behavior.
 */
package unnamed;

public class BlankLayer extends LayerBase {}
