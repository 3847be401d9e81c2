/*
 * Drives the app's launch under Robolectric with native graphics: Host.start and Host.launch begin
 * it, a loop settles the app, runs queued services and switches to newly started activities, and
 * the final activity's pager titles, visible texts and a PNG of its window are then written out.
 * Host.stop sits in finally, so it runs even when a step throws.
 */
package com.dordelia.fish;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordelia.R;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README): launches the app as the launcher does and does the host's part, then
 * prints what the screen shows and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.start();
		try {
			Activity activity = Host.launch();
			// At most 20 rounds. Each round settles, drains services (settling after each), then
			// adopts the next started activity. It stops early only when none was started and the
			// current activity is not finishing.
			for (int i = 0; i < 20; i++) {
				Host.settle();
				while (Host.runNextService() != null)
					Host.settle();
				Activity next = Host.startNextActivity();
				if (next != null)
					activity = next;
				else if (!activity.isFinishing())
					break;
			}
			// With no pager or no adapter, no titles are printed.
			ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
			if (pager != null && pager.getAdapter() != null) {
				StringBuilder titles = new StringBuilder("Pages:");
				for (int i = 0; i < pager.getAdapter().getCount(); i++)
					titles.append(" [").append(pager.getAdapter().getPageTitle(i)).append(']');
				System.out.println(titles);
			}
			View root = activity.getWindow().getDecorView();
			printTexts(root);
			// The bitmap takes the decor view's laid-out size; a width or height of zero makes
			// createBitmap throw.
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			// The target folder must already exist, or FileOutputStream throws.
			FileOutputStream out = new FileOutputStream("target/start.png");
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: target/start.png");
		} finally {
			Host.stop();
		}
	}

	private static void printTexts(View view) {
		// Returning here also skips every child, which is consistent because isShown is false for
		// any view whose ancestor is not visible.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
