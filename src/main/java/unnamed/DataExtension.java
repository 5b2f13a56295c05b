package unnamed;

/** Extra data attached to a reported position; describe() tells it in words for the user. */
public abstract class DataExtension {
	public DataExtension() {
	}

	public abstract String describe();

	@Override
	public String toString() {
		return describe();
	}
}
