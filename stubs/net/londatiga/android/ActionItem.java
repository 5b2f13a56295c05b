// Stand-in for the QuickAction library (net.londatiga.android): ActionItem, one entry of a quick-action
// popup: a title, an icon, a click listener and a tag.
package net.londatiga.android;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionItem {
	private String title;
	private Drawable icon;
	private View.OnClickListener listener;
	private Object tag;

	public ActionItem() {
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public View.OnClickListener getOnClickListener() {
		return listener;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}
}
