// Stand-in for the QuickAction library (net.londatiga.android): QuickActionExtended, a popup that lays its
// ActionItems out side by side.
package net.londatiga.android;

import android.widget.LinearLayout;
import android.view.View;

public class QuickActionExtended extends CustomPopupWindow {

	public QuickActionExtended(View anchor) {
		super(anchor);
		orientation = LinearLayout.HORIZONTAL;
	}
}
