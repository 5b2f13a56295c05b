package unnamed;

/**
 * Declares an Entity that can report its Position.
 */
public interface PositionSource extends Entity {

    Position getPosition();

}
