package unnamed;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A small window of options shown next to the view that opened it (a row's "more" button). The
 * offset moves it down from the anchor, in pixels.
 */
public class OptionsDialogMenu {
    public final View anchor;
    public final View content;
    public final int offset;
    public PopupWindow window;

    public OptionsDialogMenu(View anchor, View content, int offset) {
        this.anchor = anchor;
        this.content = content;
        this.offset = offset;
    }

    public void show() {
        if (window == null) {
            window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            window.setBackgroundDrawable(new ColorDrawable(0xF0FFFFFF));
            window.setOutsideTouchable(true);
        }
        if (anchor != null && anchor.getWindowToken() != null) window.showAsDropDown(anchor, 0, offset);
    }

    public void dismiss() {
        if (window != null && window.isShowing()) window.dismiss();
    }
}
