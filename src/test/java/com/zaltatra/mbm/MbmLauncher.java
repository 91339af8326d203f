/*
 * Builds MbmActivity through Robolectric's full setup, hands it the address from the mbm.url
 * system property through onRun when that property is set, then draws the window's decor view into
 * an ARGB_8888 bitmap and writes it as a PNG under target.
 */
package com.zaltatra.mbm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the browser under Robolectric (README): opens -Dmbm.url if given and writes the window
 * to target/mbm-screen.png. Not a test; surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MbmLauncher {

	@Test
	public void launch() throws Exception {
		MbmActivity activity = Robolectric.buildActivity(MbmActivity.class).setup().get();
		if (System.getProperty("mbm.url") != null) {
			activity.onRun(System.getProperty("mbm.url"));
		}
		// Runs the work that setup and onRun queued on the main looper, so the drawing shows the
		// page state after those posts rather than before.
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
		// zero.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		FileOutputStream out = new FileOutputStream("target/mbm-screen.png");
		// PNG is lossless, so the quality argument of 100 has no effect here.
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/mbm-screen.png");
	}
}
