package unnamed;

/**
 * The tag is built once at class load from "ConstraintTracker".
 */
public abstract class TrackerTag {
    public static final String TAG;

    public static final String getTag() {
        return TAG;
    }

    static {
        String tag = Logger2.createTag("ConstraintTracker");
        i54.e(tag, "tagWithPrefix(\"ConstraintTracker\")");
        TAG = tag;
    }
}
