/*
 * Singleton text tag named guid, with a null second argument.
 */
package unnamed;

public final class GuidColumn extends TextTag {
    public static final GuidColumn INSTANCE = new GuidColumn();

    public GuidColumn() {
        super("guid", null);
    }
}
