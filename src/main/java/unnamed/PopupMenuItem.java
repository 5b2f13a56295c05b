package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a ListPopup: title, optional icon, a value the click handler reads back (the
 * clicked row's tag is this item) and the click listener.
 */
public class PopupMenuItem {
    private String title;
    private Drawable icon;
    private Object value;
    private View.OnClickListener listener;

    public PopupMenuItem() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }
}
