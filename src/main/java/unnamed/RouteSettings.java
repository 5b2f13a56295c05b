/*
 * Wraps a settings bundle owned by a context. The one-argument constructor creates a typed bundle
 * and attaches it to the document root; the two-argument one wraps an existing bundle.
 */
package unnamed;

public class RouteSettings {
    public final Context2 owner;
    public final Bundle2 settings;

    public RouteSettings(Context2 ctx) {
        this.owner = ctx;
        this.settings = new Bundle2();
        this.settings.setItem(Keys.TYPE, Keys.SETTINGS_TYPE);
        ctx.getDocument().getRoot().setItem(Keys.SETTINGS, this.settings);
    }

    public RouteSettings(Context2 ctx, Bundle2 bundle2) {
        this.owner = ctx;
        this.settings = bundle2;
    }

    public Options getOptions() {
        return new Options((Bundle2) settings.getObject(Keys.OPTIONS));
    }
}
