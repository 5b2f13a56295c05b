/*
 * Wraps a PopupWindow bound to an anchor view, created from the anchor's context. A content view
 * must be set first; show then applies it and configures the window as wrap-content, touchable,
 * focusable and outside-touchable.
 */
package unnamed;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public abstract class BasePopup {

    public final View anchor;
    public final PopupWindow popupWindow;
    public View contentView;
    public Drawable background = null;

    public BasePopup(View anchor) {
        this.anchor = anchor;
        this.popupWindow = new PopupWindow(anchor.getContext());

        init();
    }

    public void dismiss() {
        popupWindow.dismiss();
    }

    public final void init() {
    }

    public final void prepare() {
    }

    public void show() {
        if (contentView == null) {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }

        prepare();

        // Falls back to an empty BitmapDrawable, so the window always has a background drawable.
        popupWindow.setBackgroundDrawable(background == null ? new BitmapDrawable() : background);
        popupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(contentView);
    }

    /**
     * Also hands the view to the window at once; show sets it again.
     */
    public void setContentView(View root) {
        this.contentView = root;
        popupWindow.setContentView(contentView);
    }

}
