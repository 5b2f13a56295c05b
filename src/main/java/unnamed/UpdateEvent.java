package unnamed;

import android.graphics.Bitmap;

/**
 * A notice for the user (a message and an optional icon), posted on the event bus; listeners
 * register under WAKEUP.
 */
public class UpdateEvent extends BaseEvent {
    public static final Type WAKEUP = new Type();

    public final String message;
    public final Bitmap icon;

    public UpdateEvent() {
        this(null, null);
    }

    public UpdateEvent(String message, Bitmap icon) {
        this.message = message;
        this.icon = icon;
    }

    @Override
    public Type getType() {
        return WAKEUP;
    }

    @Override
    public void accept(Object handler) {
        ((EventHandler) handler).onEvent(this);
    }
}
