package unnamed;

/**
 * One element of an OSM diff result: its kind, the id it was uploaded with, and the id and
 * version the server gave it (null for a deleted element).
 */
public class ElementChange {
	public Entity.Type type;
	public Long oldId;
	public Long newId;
	public Integer newVersion;

	public ElementChange() {
	}
}
