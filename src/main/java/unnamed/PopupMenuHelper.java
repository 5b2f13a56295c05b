package unnamed;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.PopupMenu;

/**
 * Pop-up menus in the app's pop-up theme.
 */
public abstract class PopupMenuHelper {

    /**
     * A pop-up menu anchored to anchor, filled from menuRes; theme 0 keeps the context's theme.
     */
    public static PopupMenu create(Context context, View anchor, int menuRes, int theme) {
        Context themed = theme != 0 ? new ContextThemeWrapper(context, theme) : context;
        PopupMenu menu = new PopupMenu(themed, anchor);
        menu.inflate(menuRes);
        return menu;
    }
}
