package unnamed;

/** Versions of the element filter specification. */
public class FilterSpec {

	public enum Version {
		V1_0
	}
}
