package unnamed;

import java.security.MessageDigest;

/**
 * An option identified by its key, able to add itself to a message digest.
 */
public final class CacheOption {
	public final Object value;

	public final String key;
	public final CacheKeyUpdater updater;

	public volatile byte[] keyBytes;

	/**
	 * Returns a new {@code CacheOption} for the given key and {@code null} as its value.
	 *
	 * @param key      A string unique identifier for the option.
	 */
	public static CacheOption forKey(String key) {
		return new CacheOption(key, null, getDefaultUpdater());
	}

	/**
	 * Returns a new {@code CacheOption} for the given key and value.
	 *
	 * @param key      A string unique identifier for the option.
	 * @param value    The option's value.
	 */
	public static CacheOption forKeyAndValue(String key, Object value) {
		return new CacheOption(key, value, getDefaultUpdater());
	}

	/**
	 * Returns a new {@code CacheOption} with the given key, value and updater.
	 *
	 * @param key          A string unique identifier for the option
	 * @param value        The option's value
	 * @param updater      Used to add the option to a digest
	 */
	public static  CacheOption create(String key, Object value, CacheKeyUpdater updater) {
		return new CacheOption(key, value, updater);
	}

	public static CacheKeyUpdater getDefaultUpdater() {
		return NO_OP_UPDATER;
	}

	public CacheOption(String key, Object value, CacheKeyUpdater updater) {
		this.key = Checks.checkNotEmpty(key);
		this.value = value;
		this.updater = Checks.checkNotNull(updater);
	}

	public Object getValue() {
		return value;
	}

	public final byte[] getKeyBytes() {
		if (keyBytes == null) {
			keyBytes = key.getBytes(CacheKey.UTF8);
		}
		return keyBytes;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof CacheOption) {
			CacheOption other = (CacheOption) o;
			return key.equals(other.key);
		}
		return false;
	}

	public void update(Object value, MessageDigest messageDigest) {
		updater.update(getKeyBytes(), value, messageDigest);
	}

	@Override
	public int hashCode() {
		return key.hashCode();
	}

	@Override
	public String toString() {
		return "Option{" + "key='" + key + '\'' + '}';
	}

	public interface CacheKeyUpdater {
		void update(byte[] keyBytes, Object value, MessageDigest messageDigest);
	}

	public static final CacheKeyUpdater NO_OP_UPDATER =
			new CacheKeyUpdater() {
				@Override
				public void update(
						byte[] keyBytes, Object value, MessageDigest messageDigest) {
					// Do nothing.
				}
			};
}
