/*
 * Immutable, serializable value that pairs an iTunes owner's name and email, either of which may
 * be null. A mutable Builder holds the same two fields and copies them into a new owner on build.
 * Both classes compare and hash by those two fields.
 */
package unnamed;

import java.io.Serializable;

public final class ItunesOwner implements Serializable {

	public final String name;

	public final String email;

	public ItunesOwner(String name, String email) {

		this.name = name;
		this.email = email;
	}

	/**
	 * Uses Intrinsics.areEqual, so two null names count as equal and a null field never throws.
	 */
	public boolean equals(Object other) {
		if (this == other) {

			return true;
		}
		if (!(other instanceof ItunesOwner)) {
			return false;
		}
		final ItunesOwner itunesOwner = (ItunesOwner) other;
		if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, itunesOwner.name)) {
			return false;
		}
		if (!kotlin.jvm.internal.Intrinsics.areEqual(this.email, itunesOwner.email)) {
			return false;
		}
		return true;
	}

	/**
	 * Null fields hash as 0; for example, a null name with email "a" gives 0 * 31 + 97 = 97.
	 */
	public int hashCode() {
		int result = (this.name == null ? 0 : this.name.hashCode()) * 31;
		result += (this.email != null ? this.email.hashCode() : 0);
		return result;
	}

	public String toString() {
		return "ItunesOwner(name=" + this.name + ", email=" + this.email + ")";
	}

	public static final class Builder {

		public String name;

		public String email;

		public Builder(String name, String email) {
			super();

			this.name = name;
			this.email = email;
		}

		public final Builder setName(String name) {
			this.name = name;
			return this;
		}

		public final Builder setEmail(String email) {
			this.email = email;
			return this;
		}

		/**
		 * Each call creates a new owner from the current fields, so later setter calls on the
		 * builder leave owners already built unchanged.
		 */
		public final ItunesOwner build() {
			return new ItunesOwner(this.name, this.email);
		}

		// Each set bit in defaultsMask replaces the matching argument with null.
		public Builder(String name, String email, int defaultsMask, ia2 marker) {
			// For example, mask 1 drops only the name and mask 3 drops both.
			this((defaultsMask & 1) != 0 ? null : name, (defaultsMask & 2) != 0 ? null : email);
		}

		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof Builder)) {
				return false;
			}
			final Builder builder = (Builder) other;
			if (!kotlin.jvm.internal.Intrinsics.areEqual(this.name, builder.name)) {
				return false;
			}
			if (!kotlin.jvm.internal.Intrinsics.areEqual(this.email, builder.email)) {
				return false;
			}
			return true;
		}

		public int hashCode() {
			int result = (this.name == null ? 0 : this.name.hashCode()) * 31;
			result += (this.email != null ? this.email.hashCode() : 0);
			return result;
		}

		public String toString() {
			return "Builder(name=" + this.name + ", email=" + this.email + ")";
		}
	}
}
