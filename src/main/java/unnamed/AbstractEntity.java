package unnamed;

/** Base of the persisted model objects. */
public abstract class AbstractEntity {

	public AbstractEntity() {
	}
}
