/*
 * Shared TextTag instance for the itunes:episode element.
 */
package unnamed;

public final class EpisodeTag extends TextTag {

	public static final EpisodeTag INSTANCE = new EpisodeTag();

	public EpisodeTag() {
		super("itunes:episode", null);
	}

}
