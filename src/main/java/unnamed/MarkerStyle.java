package unnamed;

/** How a marker is drawn. */
public interface MarkerStyle {
	MarkerShape getShape();
}
