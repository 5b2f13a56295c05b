package unnamed;

/** Base of the colour maps of shaded relief: what they read (source) and produce (target). */
public abstract class ColorMapBase {
	public static final int defaultSourceType = 0;
	public static final int defaultTargetType = 0;

	public final int sourceType;
	public final int targetType;
	public final boolean enabled;

	public ColorMapBase(int sourceType, int targetType, boolean enabled) {
		this.sourceType = sourceType;
		this.targetType = targetType;
		this.enabled = enabled;
	}
}
