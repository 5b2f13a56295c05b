/* Stand-in for the Mapbox Maps SDK options (renamed): the access token the SDK sends with its requests, kept as given. */
package unnamed;

public final class KeySetup {

	public static String accessToken;

	private KeySetup() {
	}

	public static void setKey(String token) {
		accessToken = token;
	}
}
