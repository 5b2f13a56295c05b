/*
 * Three track modes; all() returns a new array of them on each call.
 */
package unnamed;

public enum TrackMode {
	SOURCE,
	TRANSFORMED,
	NONE;

	public static TrackMode[] all() {
		return new TrackMode[]{SOURCE, TRANSFORMED, NONE};
	}
}
