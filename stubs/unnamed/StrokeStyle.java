/* Stand-in for VTM's line style (renamed): a colour; current() is the style in force. */
package unnamed;

public class StrokeStyle {
	public int color;

	public StrokeStyle current() {
		return this;
	}
}
