/*
 * Singleton TextTag for the "enclosure" tag, built with a null second argument.
 */
package unnamed;

public final class EnclosureKind extends TextTag {
    public static final EnclosureKind INSTANCE = new EnclosureKind();

    public EnclosureKind() {
        super("enclosure", null);
    }
}
