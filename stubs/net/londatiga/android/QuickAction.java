// Stand-in for the QuickAction library (net.londatiga.android): QuickAction, a popup that lists its
// ActionItems one under another.
package net.londatiga.android;

import android.view.View;

public class QuickAction extends CustomPopupWindow {

	public QuickAction(View anchor) {
		super(anchor);
	}
}
