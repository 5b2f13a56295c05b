/* Stand-in for the Mapbox Maps SDK (renamed): resumes the renderer's tasks; none run here. */
package unnamed;

public final class ResumeHelper {

	private ResumeHelper() {
	}

	public static void refresh() {
	}
}
