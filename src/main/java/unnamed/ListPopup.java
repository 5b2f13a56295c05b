/*
 * Builds a vertical column of text rows from the added items each time it is shown, with an
 * optional icon at the start of each row. It then drops the column down under the anchor, aligned
 * by the chosen gravity. Items must be added before show, since the rows are only made there.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of entries shown under its anchor view. Each row's tag is its PopupMenuItem, and a
 * click on the row calls the item's listener with the row.
 */
public class ListPopup extends BasePopup {
    private final List<PopupMenuItem> items = new ArrayList<>();
    private int gravity = Gravity.START;

    public ListPopup(View anchor) {
        super(anchor);
    }

    public void addItem(PopupMenuItem item) {
        items.add(item);
    }

    /** Horizontal alignment to the anchor (Gravity constants, e.g. 3 = left). */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    @Override
    public void show() {
        Context context = anchor.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Padding in pixels from 12 dp; at density 2.0 it is 24 px, with twice that on the end
        // side.
        int pad = (int) (12 * density);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (PopupMenuItem item : items) {
            TextView row = new TextView(context);
            row.setText(item.getTitle());
            row.setPadding(pad, pad, pad * 2, pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(pad);
            if (item.getIcon() != null) {
                int size = (int) (24 * density);
                // Compound drawables are drawn with their own bounds, so the icon is first sized
                // to 24 dp (48 px at density 2).
                item.getIcon().setBounds(0, 0, size, size);
                row.setCompoundDrawablesRelative(item.getIcon(), null, null, null);
            }
            row.setTag(item);
            row.setOnClickListener(v -> {
                if (item.getListener() != null) item.getListener().onClick(v);
            });
            list.addView(row);
        }
        setContentView(list);
        // A white background is supplied only when none was set.
        if (background == null) background = new ColorDrawable(Color.WHITE);
        super.show();
        popupWindow.showAsDropDown(anchor, 0, 0, gravity);
    }
}
