package unnamed;

/** Shapes a marker is drawn with. */
public enum MarkerShape {
	CIRCLE
}
