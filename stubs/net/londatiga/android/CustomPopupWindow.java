// Stand-in for the QuickAction library (net.londatiga.android): CustomPopupWindow, a popup anchored to a
// view that lists ActionItems. A click on an item calls its listener with the item's row, whose tag is
// the ActionItem.
package net.londatiga.android;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class CustomPopupWindow {
	protected final View anchor;
	protected final PopupWindow window;
	protected final List<ActionItem> items = new ArrayList<ActionItem>();
	protected int animStyle;
	protected int orientation = LinearLayout.VERTICAL;

	public CustomPopupWindow(View anchor) {
		this.anchor = anchor;
		window = new PopupWindow(anchor.getContext());
		window.setBackgroundDrawable(new ColorDrawable(0xf0303030));
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setTouchable(true);
		window.setFocusable(true);
		window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void dismiss() {
		window.dismiss();
	}

	protected View buildContent() {
		Context ctx = anchor.getContext();
		LinearLayout list = new LinearLayout(ctx);
		list.setOrientation(orientation);
		for (final ActionItem item : items) {
			TextView row = new TextView(ctx);
			row.setText(item.getTitle());
			row.setTextColor(0xffffffff);
			row.setPadding(16, 12, 16, 12);
			if (item.getIcon() != null) {
				row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
				row.setCompoundDrawablePadding(8);
			}
			row.setTag(item);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item.getOnClickListener() != null) item.getOnClickListener().onClick(v);
				}
			});
			list.addView(row);
		}
		return list;
	}

	/** Shows the popup below the anchor. */
	public void show() {
		window.setContentView(buildContent());
		window.showAsDropDown(anchor);
	}

	/** Shows the popup at a screen position. */
	public void show(int x, int y) {
		window.setContentView(buildContent());
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}
}
