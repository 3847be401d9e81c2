/*
 * Follows the first launch from start to finish. Before the import, the preview shows and the
 * pager is hidden. Running the queued service fills the data file and the thumbnails on external
 * storage and finishes the activity. The activity that starts next shows a pager of twelve pages,
 * with the first category on page 4.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.dordelia.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void importsTheBundledCatalogueAndRestartsIntoThePager() throws Exception {
		TabActivity first = Host.launch();
		assertEquals(View.VISIBLE, first.findViewById(R.id.preview).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.pager).getVisibility());

		// The import runs as a service, so the test runs it itself and then waits until the
		// activity finishes.
		Host.runNextService();
		Host.until(() -> first.isFinishing());
		assertTrue(((TextView) first.findViewById(R.id.text)).getText().toString().startsWith("Инициализация базы данных"));
		assertTrue(new File(TabActivity.getPrefix() + "/data").length() > 0);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Dordelia/imgs/images_thumb/k001.jpg").exists());

		TabActivity catalogue = (TabActivity) Host.startNextActivity();
		ViewPager pager = (ViewPager) catalogue.findViewById(R.id.pager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Four pages before the categories plus eight category pages. Page 4 is category 1, at the
		// id-plus-three offset.
		assertEquals(4 + 8, pager.getAdapter().getCount());
		assertEquals("Ножи", pager.getAdapter().getPageTitle(4));
	}
}
