package unnamed;

/** An item placed on the map whose drawn box may hide, or be hidden by, another one. */
public interface MapElement {

	/** True when the boxes of both items, as drawn, overlap. */
	boolean collidesWith(MapElement other, RotationTransform rotation);

	/** True when the item should no longer be shown. */
	boolean isExpired();

	/** True when the item is stored. */
	boolean isPersisted();
}
