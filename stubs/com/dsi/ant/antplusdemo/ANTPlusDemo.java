// Stand-in for the ANT+ demo library (com.dsi.ant.antplusdemo): ANTPlusDemo, its screen that pairs
// ANT+ sensors. Inert: it shows nothing and closes at once.
package com.dsi.ant.antplusdemo;

import android.app.Activity;
import android.os.Bundle;

public class ANTPlusDemo extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
