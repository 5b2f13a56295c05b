package unnamed;

/**
 * A part of a tile layer that draws its tiles.
 */
public abstract class TilePart {
}
