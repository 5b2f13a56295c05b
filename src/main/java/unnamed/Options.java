package unnamed;

/**
 * The options entry of a settings dictionary, kept as the dictionary it wraps.
 */
public class Options {
    public final Bundle2 bundle;

    public Options(Bundle2 bundle) {
        this.bundle = bundle;
    }
}
