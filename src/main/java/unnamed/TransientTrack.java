package unnamed;

/** A track shown over the map only until another overlay is added, which replaces it. */
public class TransientTrack extends Track {
	public TransientTrack() {
	}
}
