/*
 * Robolectric tests of TabActivity, each starting from a finished first run through Host.firstRun,
 * with Host.stop run after each test. They cover the category pages and wrap-around swipes of the
 * pager, reaching a category from the catalogue list, a home view and a "navigate" extra, and the
 * update prompt raised by a "version" extra. They also cover Back and the close prompt, the prompt
 * shown without a network, and where each menu item leads.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordelia.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2, 3, 18, 20, 21 and 22: the catalogue pager, going to a category, prompts, Back and the menu. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	private TabActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		Host.start();
		activity = Host.firstRun();
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * Fakes a sideways swipe at y 300. It sends a down at fromX, then five moves 200 ms apart,
	 * each going a fifth of the way (8 pixels each for 100 to 140), then an up 1200 ms after the
	 * down, and then lets the pager settle.
	 */
	private void drag(float fromX, float toX) throws Exception {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		for (int i = 1; i <= 5; i++)
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, toX, 300, 0));
		Host.settle();
	}

	@Test
	public void categoryPageShowsItsOffersAndSwipesWrapAround() throws Exception {
		// Page 6 holds category 3, three pages past the category id, the same offset that
		// GalleryTest uses.
		pager.setCurrentItem(6);
		GridView grid = Host.categoryGrid(activity, 3);
		assertEquals("Рукояти", pager.getAdapter().getPageTitle(6));
		assertEquals(2, grid.getChildCount());
		assertEquals("Рукоять из ореха", ((TextView) grid.getChildAt(0).findViewById(R.id.textView)).getText());
		assertEquals("2250.0 руб.", ((TextView) grid.getChildAt(0).findViewById(R.id.gallery_price)).getText().toString());
		assertNotNull(((android.widget.ImageView) grid.getChildAt(0).findViewById(R.id.imageView)).getDrawable());

		pager.setCurrentItem(0, false);
		Host.settle();
		// A drag to the right on page 0 is expected to wrap to the last page, and a drag back to
		// the left to wrap to page 0.
		drag(100, 140);
		assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
		drag(140, 100);
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void goesToACategoryFromTheCatalogListAHomeShortcutAndANavigateIntent() throws Exception {
		pager.setCurrentItem(1);
		Host.settle();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// Position 2 of the catalogue list is expected to open page 6, the page of category 3.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		assertEquals(6, pager.getCurrentItem());

		pager.setCurrentItem(0);
		Host.settle();
		activity.findViewById(R.id.n8).performClick();
		assertEquals("Спецпредложения", pager.getAdapter().getPageTitle(pager.getCurrentItem()));

		// The navigate extra is a long category id; with 2 the new activity is expected to open on
		// that category's page.
		Intent navigate = new Intent(activity, TabActivity.class).putExtra("navigate", 2L);
		TabActivity started = Robolectric.buildActivity(TabActivity.class, navigate).setup().get();
		assertEquals("Клинки", ((ViewPager) started.findViewById(R.id.pager)).getAdapter().getPageTitle(
				((ViewPager) started.findViewById(R.id.pager)).getCurrentItem()));
	}

	@Test
	public void aNewerCatalogueVersionAsksToUpdateAndAnOlderOneDoesNot() throws Exception {
		// Version 101 is expected to add no "dialog" fragment and 102 to add one. Accepting the
		// second starts DatabaseUpdaterService with data "initial".
		TabActivity older = Robolectric.buildActivity(TabActivity.class, new Intent(activity, TabActivity.class).putExtra("version", 101)).setup().get();
		assertNull(Host.dialog(older, "dialog"));

		TabActivity newer = Robolectric.buildActivity(TabActivity.class, new Intent(activity, TabActivity.class).putExtra("version", 102)).setup().get();
		AlertDialog ask = Host.dialog(newer, "dialog");
		assertEquals(activity.getString(R.string.update_catalog), Host.title(ask));
		Host.click(ask, DialogInterface.BUTTON_POSITIVE);
		Intent update = shadowOf(Host.app()).getNextStartedService();
		assertEquals(DatabaseUpdaterService.class.getName(), update.getComponent().getClassName());
		assertEquals("initial", update.getStringExtra("data"));
	}

	@Test
	public void backGoesHomeThenAsksToCloseAndCallerOneClosesAtOnce() throws Exception {
		// From page 5 the first Back only goes to page 0. The second Back, on page 0, shows the
		// "kuku" close dialog, and confirming it finishes the activity.
		pager.setCurrentItem(5);
		activity.onBackPressed();
		assertEquals(0, pager.getCurrentItem());
		activity.onBackPressed();
		AlertDialog close = Host.dialog(activity, "kuku");
		assertEquals(activity.getString(R.string.dialog_close), Host.title(close));
		Host.click(close, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		// With a caller extra, one Back finishes the activity at once, even away from page 0.
		TabActivity called = Robolectric.buildActivity(TabActivity.class, new Intent(activity, TabActivity.class).putExtra("caller", 1)).setup().get();
		((ViewPager) called.findViewById(R.id.pager)).setCurrentItem(5);
		called.onBackPressed();
		assertTrue(called.isFinishing());
	}

	@Test
	public void withoutNetworkTheResumePromptOffersTheSettings() throws Exception {
		// With the connection reported down, a new activity is expected to show dialog "1", whose
		// positive button opens the wireless settings.
		Host.connect(false);
		TabActivity offline = Robolectric.buildActivity(TabActivity.class).setup().get();
		AlertDialog prompt = Host.dialog(offline, "1");
		assertEquals(offline.getString(R.string.no_network_dialog_title), Host.title(prompt));
		Host.click(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
	}

	/**
	 * Fires a menu item and returns the short class name of what it started, looking at started
	 * activities first and then started services. It throws a NullPointerException if the item
	 * started neither.
	 */
	private String menuStarts(int item) throws Exception {
		Host.menu(activity, item);
		Intent started = shadowOf(Host.app()).getNextStartedActivity();
		if (started == null)
			started = shadowOf(Host.app()).getNextStartedService();
		return started.getComponent().getShortClassName();
	}

	@Test
	public void mainMenuOpensEachScreenAndMovesThePager() throws Exception {
		// Clearing the queue stops menuStarts from picking up an activity started during setup.
		shadowOf(Host.app()).clearNextStartedActivities();
		Host.menu(activity, R.id.action_catalog);
		assertEquals(1, pager.getCurrentItem());
		Host.menu(activity, R.id.action_favoriets);
		assertEquals(2, pager.getCurrentItem());
		// Home goes back one page at a time: from favourites (2) to the catalogue (1), then to
		// home (0).
		Host.menu(activity, android.R.id.home);
		assertEquals(1, pager.getCurrentItem());
		Host.menu(activity, android.R.id.home);
		assertEquals(0, pager.getCurrentItem());

		assertEquals("com.dordelia.fish.OrderActivity", menuStarts(R.id.offer));
		assertEquals("com.dordelia.fish.AboutActivity", menuStarts(R.id.info));
		assertEquals("com.dordelia.fish.PreferencesActivity", menuStarts(R.id.settings));
		assertEquals("com.dordelia.fish.OrdersActivity", menuStarts(R.id.orders));
		assertEquals("com.dordelia.fish.MyPagesActivity", menuStarts(R.id.papers));
		// action_settings starts a service, so menuStarts finds it only after the activity queue
		// comes up empty.
		assertEquals("com.dordelia.fish.DatabaseUpdaterService", menuStarts(R.id.action_settings));
	}
}
