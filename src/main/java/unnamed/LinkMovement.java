package unnamed;

import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method that makes the links of a text view clickable.
 */
public class LinkMovement extends LinkMovementMethod {
    public static LinkMovement instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovement();
        }
        return instance;
    }
}
