/*
 * An immutable name/value pair whose ordering, equality and hash all use both fields, so sorted
 * and hashed collections agree on duplicates.
 */
package unnamed;

/** A key=value tag of a map element (name, value); ordered by name, then value. */
public class Attribute implements Comparable<Attribute> {

	public final String name;
	public final String value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public int compareTo(Attribute other) {
		int n = compare(name, other.name);
		return n != 0 ? n : compare(value, other.value);
	}

	/**
	 * Null sorts before any string and two nulls compare equal, so attributes with a missing name
	 * or value can still be sorted.
	 */
	private static int compare(String a, String b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Attribute)) return false;
		Attribute other = (Attribute) o;
		return java.util.Objects.equals(name, other.name) && java.util.Objects.equals(value, other.value);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(name, value);
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
