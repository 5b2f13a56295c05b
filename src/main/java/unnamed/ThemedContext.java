package unnamed;

/** A context that inflates views with the given theme instead of the base context's. */
public class ThemedContext extends android.view.ContextThemeWrapper {
    public ThemedContext(android.content.Context base, int themeResId) {
        super(base, themeResId);
    }
}
