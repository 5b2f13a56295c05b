/*
 * Wraps Resources so drawables load through DrawableManager with the originating Context while
 * that Context is still reachable, and otherwise fall back to the wrapped resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class ContextAwareResources extends WrappedResources {

    public static boolean enabled;
    /**
     * A weak reference, so this wrapper does not keep the Context from being garbage collected.
     */
    public final WeakReference contextRef;

    public ContextAwareResources(Context context, Resources resources) {
        super(resources);
        contextRef = new WeakReference(context);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        ContextAwareResources.enabled = enabled;
    }

    // Reads the flag but always reports false
    public static boolean isDisabled() {
        isEnabled();
        return false;
    }
    @Override
    public Drawable getDrawable(int id) {

        Context context = (Context)this.contextRef.get();
        if (context != null) {
            return DrawableManager.getInstance().loadDrawable(context, this, id);
        }
        // Reached once the Context has been collected.
        return super.getDrawableDirect(id);
    }

}
