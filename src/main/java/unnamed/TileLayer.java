package unnamed;

/**
 * Adds nothing to Function and serves as a distinct type for tile layers.
 */
public interface TileLayer extends Function
{
}
