// Stand-in for the ANT Radio Service library (com.dsi.ant): AntInterface, the entry to the ANT
// radio of the device. Inert: there is no ANT radio here, so the device never has ANT support.
package com.dsi.ant;

import android.content.Context;

public class AntInterface {

	/** True when the device has an ANT radio and its service. Never here. */
	public static boolean hasAntSupport(Context context) {
		return false;
	}
}
