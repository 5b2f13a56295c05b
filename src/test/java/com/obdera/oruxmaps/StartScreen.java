/*
 * Renders the launcher activity off-device and writes it as a PNG. The test waits for application
 * start-up and brings ActivityMap2 up to resumed. It then measures, lays out and draws the
 * window's decor view into a 1080×1920 bitmap and saves it under target/ in the working directory.
 */
package com.obdera.oruxmaps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.obdera.oruxmaps.actividades.ActivityMap2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app in Robolectric, launches the launcher activity and
 * saves a picture of its screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		Aplicacion app = (Aplicacion) RuntimeEnvironment.getApplication();
		// Start-up must finish before the activity is built, as in the other tests.
		app.waitForStartup();
		ActivityMap2 activity = Robolectric.buildActivity(ActivityMap2.class).setup().get();
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		int w = 1080, h = 1920;
		// Exact measure specs fix the view tree at 1080×1920, so the saved picture has that size
		// whatever display Robolectric reports.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is resolved against user.dir, the directory the test run starts in.
		File out = new File(System.getProperty("user.dir"), "target/screen.png");
		// Creates target/ if it is missing, so opening the stream below does not fail.
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("Screen saved: " + out.getAbsolutePath());
	}
}
