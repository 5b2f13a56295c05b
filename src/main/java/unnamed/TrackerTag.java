/*
 * Holds a logging tag built once, at class initialization, by Logger2.createTag from
 * "ConstraintTracker"; a null result makes the Kotlin check fail that initialization.
 */
package unnamed;

public abstract class TrackerTag {
    public static final String TAG;

    public static final String getTag() {
        return TAG;
    }

    static {
        String tag = Logger2.createTag("ConstraintTracker");
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(tag, "tagWithPrefix(\"ConstraintTracker\")");
        TAG = tag;
    }
}
