package unnamed;

/** Receives the elements of an OSM diff result, one by one. */
public interface ChangeListener {
	void onChange(ElementChange change);
}
