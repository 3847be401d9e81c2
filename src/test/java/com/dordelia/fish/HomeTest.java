/*
 * Robolectric tests that drive the catalogue screen left by a first run against a local shop
 * server. They cover the home page's tabs, links, special-offer grid and pager buttons, the
 * catalogue version check and update, and push registration as shown in About. setUp gives every
 * test the same start: Host.start clears the database singletons and serves the bundled catalogue,
 * then Host.firstRun launches, runs the import service and follows its restart. A test that needs
 * a newer catalogue restarts the server through serveNewerCatalogue before acting.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TabHost;

import com.dordelia.R;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


/** Jobs 7, 16, 17 and 19: the Home page, the catalogue update, push registration and About. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * The TabActivity reached after the first-run restart, not the one the launcher started, which
	 * finishes during the import.
	 */
	private TabActivity activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		// Must come before firstRun, because the import service fetches the catalogue from this
		// server and reads the connected network state that start sets.
		Host.start();
		activity = Host.firstRun();
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	@After
	public void tearDown() {
		// Stops whatever Host.server holds at the end; serveChangedCatalogue stops the previous
		// server itself before replacing it.
		Host.stop();
	}

	/** Serves a copy of the catalogue with another version and one more category. */
	private void serveNewerCatalogue() throws Exception {
		// The version is raised to 102 so the app treats the served catalogue as newer, and
		// category 30 is added so the update test can find it as a new pager page.
		Host.serveChangedCatalogue("update Version set exportNumb = 102", "insert into Category values (30, 30, 'Новинки')");
	}

	/**
	 * getNextStartedActivity takes the oldest queued start, so the queue must hold only starts
	 * caused since it was cleared; otherwise an earlier start's URI is returned.
	 */
	private String clickStarts(int id) {
		activity.findViewById(id).performClick();
		return shadowOf(Host.app()).getNextStartedActivity().getDataString();
	}

	@Test
	public void homeLinksButtonsTabsAndSpecialOffers() throws Exception {
		// Drops the activity starts queued during the first run, so each clickStarts call reads
		// the start its own click caused.
		shadowOf(Host.app()).clearNextStartedActivities();
		TabHost tabs = (TabHost) activity.findViewById(R.id.tabHost);
		assertEquals("tag1", tabs.getCurrentTabTag());
		tabs.setCurrentTab(1);
		assertEquals("tag2", tabs.getCurrentTabTag());
		GridView special = (GridView) activity.findViewById(R.id.special);
		assertEquals(2, special.getAdapter().getCount());
		// Column 2 of the first cursor row in the special-offer adapter holds the offer name shown
		// in the grid.
		assertEquals("Нож складной со скидкой", ((android.database.Cursor) special.getAdapter().getItem(0)).getString(2));
		assertEquals("http://www.youtube.com/user/exampleshop", clickStarts(R.id.youtube));
		assertEquals("http://vk.com/exampleshop", clickStarts(R.id.vk));
		assertEquals("http://shop.example/?from=android", clickStarts(R.id.url));
		assertEquals("mailto:play@shop.example", clickStarts(R.id.gmail));

		activity.findViewById(R.id.call).performClick();
		// The call button shows a dialog fragment tagged "kuku"; confirming it starts an
		// ACTION_CALL intent to the shop's number.
		AlertDialog call = Host.dialog(activity, "kuku");
		assertEquals(activity.getString(R.string.dialog_call_operator), shadowOf(call).getMessage());
		Host.click(call, DialogInterface.BUTTON_POSITIVE);
		Intent dial = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:88000000000", dial.getDataString());

		// Each button moves the pager to a fixed page: next to 1, recents to 3, favourites to 4.
		activity.findViewById(R.id.next).performClick();
		assertEquals(1, pager.getCurrentItem());
		activity.findViewById(R.id.resents_button).performClick();
		assertEquals(3, pager.getCurrentItem());
		activity.findViewById(R.id.favorites).performClick();
		assertEquals(4, pager.getCurrentItem());

	}

	@Test
	public void catalogueVersionCheckDisablesTheButtonWhenCurrentAndTintsItOtherwise() throws Exception {
		// On the unchanged catalogue the background version check finds nothing newer and disables
		// the button, so the test idles until that happens.
		Host.until(() -> !activity.findViewById(R.id.status_update).isEnabled());

		serveNewerCatalogue();
		// A fresh launch repeats the check against the newer served catalogue; the wait lasts
		// until the button is tinted 0xa0ff0000, and the button then stays enabled.
		TabActivity behind = Host.launch();
		Host.until(() -> activity.findViewById(R.id.status_update).getBackground() instanceof ColorDrawable
				&& ((ColorDrawable) behind.findViewById(R.id.status_update).getBackground()).getColor() == 0xa0ff0000);
		assertTrue(behind.findViewById(R.id.status_update).isEnabled());
		behind.findViewById(R.id.status_update).performClick();
		// The dialog tagged "1" asks to update; its positive button starts a service whose "data"
		// extra is "update".
		Host.click(Host.dialog(behind, "1"), DialogInterface.BUTTON_POSITIVE);
		assertEquals("update", shadowOf(Host.app()).getNextStartedService().getStringExtra("data"));
	}

	@Test
	public void updateSaysTheCatalogueIsCurrentOrDownloadsAndAppliesTheNewOne() throws Exception {
		// The settings item starts the update service; with the catalogue unchanged, running it
		// ends in the version_notification toast.
		Host.menu(activity, R.id.action_settings);
		Host.runNextService();
		Host.until(() -> activity.getString(R.string.version_notification).equals(ShadowToast.getTextOfLatestToast()));

		serveNewerCatalogue();
		Host.menu(activity, R.id.action_settings);
		Host.runNextService();
		// With a newer catalogue the update downloads and applies it, then finishes the screen and
		// asks for a restart, which startNextActivity follows.
		Host.until(() -> activity.isFinishing());
		TabActivity updated = (TabActivity) Host.startNextActivity();
		ViewPager updatedPager = (ViewPager) updated.findViewById(R.id.pager);
		// Four fixed pages plus nine category pages; category 30 lands last, at index 12, and the
		// stored version becomes 102.
		assertEquals(4 + 9, updatedPager.getAdapter().getCount());
		assertEquals("Новинки", updatedPager.getAdapter().getPageTitle(12));
		assertEquals(102, PreferenceManager.getDefaultSharedPreferences(activity).getInt("version", 0));
	}

	@Test
	public void pushRegistrationReachesTheServerOnceAndShowsInAbout() throws Exception {
		// The registration id is stored during the first run, and the server must hold exactly
		// that one registration.
		String stored = Host.app().getSharedPreferences("TabActivity", 0).getString(TabActivity.PROPERTY_REG_ID_KEY, null);
		assertEquals(1, Host.server.registrations.size());
		assertEquals(stored, Host.server.registrations.get(0));
		// A second launch with an id already stored must not register again, so the count stays at
		// 1.
		Host.launch();
		Host.settle();
		assertEquals(1, Host.server.registrations.size());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		Host.settle();
		PreferenceFragment prefs = (PreferenceFragment) about.getFragmentManager().findFragmentById(android.R.id.content);
		// About shows the stored id as the summary; its click listener returns false and starts a
		// mail intent carrying the id as text.
		Preference id = prefs.findPreference("id");
		assertEquals(stored, id.getSummary());
		assertFalse(id.getOnPreferenceClickListener().onPreferenceClick(id));
		Intent mail = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals("mailto:play@shop.example", mail.getDataString());
		assertEquals(stored, mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
