/*
 * Robolectric tests for search, the articles pages, opening an article at a given word, and the
 * settings screens, each starting from the first-run TabActivity. The search helper types into the
 * SearchView of the first options menu item, follows the SearchActivity start that this causes,
 * and waits for the results fragment tagged "dialog". Other tests open screens through Host.menu
 * or Robolectric.buildActivity and read fragments and preferences directly.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.dordelia.R;
import com.dordelia.fish.frames.SharpPaperFragment;
import com.dordelia.fish.frames.SteelPageFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** Jobs 12, 13, 14 and 15: search, the articles, an article at a word and the settings. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The TabActivity reached after the first-run restart.
	 */
	private TabActivity activity;

	@Before
	public void setUp() throws Exception {
		Host.start();
		activity = Host.firstRun();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	/**
	 * setQuery with submit true makes the SearchView ask for SearchActivity; the results fragment
	 * appears only after background work, so the helper waits for it.
	 */
	private SearchFragment search(Activity from, String text) throws Exception {
		((SearchView) Host.optionsMenu(from).getItem(0).getActionView()).setQuery(text, true);
		SearchActivity results = (SearchActivity) Host.startNextActivity();
		Host.until(() -> results.getSupportFragmentManager().findFragmentByTag("dialog") instanceof SearchFragment);
		return (SearchFragment) results.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	@Test
	public void searchBuildsTheIndexOnceListsMatchesAndOpensTheGallery() throws Exception {
		GridView found = (GridView) search(activity, "Нож").getView().findViewById(R.id.category);
		// The first search shows a non-cancelable indexing dialog and finds 8 offers for this
		// word.
		assertEquals(8, found.getAdapter().getCount());
		AlertDialog indexing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.search_indexing), Host.title(indexing));
		assertFalse(shadowOf(indexing).isCancelable());
		Host.layout(found);
		assertEquals("Нож охотничий", ((TextView) found.getChildAt(0).findViewById(R.id.textView)).getText());
		// Clicking position 1 opens FullScreenGallery with offer_id 2, the id of the second match.
		found.performItemClick(found.getChildAt(1), 1, found.getItemIdAtPosition(1));
		Intent gallery = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(FullScreenGallery.class.getName(), gallery.getComponent().getClassName());
		assertEquals(2L, gallery.getLongExtra("offer_id", 0));

		MyPagesActivity pages = Robolectric.buildActivity(MyPagesActivity.class).setup().get();
		// Searching from the articles screen gives 1 match for one word and none for another, so
		// an empty result still yields a grid whose adapter count is 0.
		assertEquals(1, ((GridView) search(pages, "булат").getView().findViewById(R.id.category)).getAdapter().getCount());
		assertEquals(0, ((GridView) search(pages, "топор").getView().findViewById(R.id.category)).getAdapter().getCount());
	}

	@Test
	public void articlesKeepTabsAndPagesInStepShareAndHandBackAPage() throws Exception {
		// The papers item starts MyPagesActivity for a result; the request is kept so the result
		// can be handed back at the end.
		Host.menu(activity, R.id.papers);
		Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
		MyPagesActivity pages = (MyPagesActivity) Host.startNextActivity();
		ActionBar bar = pages.getSupportActionBar();
		ViewPager pager = (ViewPager) pages.findViewById(R.id.pager);
		assertEquals(4, bar.getTabCount());
		assertEquals("ТИПЫ", bar.getTabAt(1).getText());
		// Tabs and pager stay in step both ways: selecting tab 2 moves the pager, and moving the
		// pager to 3 selects tab 3.
		bar.selectTab(bar.getTabAt(2));
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(3);
		assertEquals(3, bar.getSelectedNavigationIndex());
		Host.settle();
		// Takes the last SharpPaperFragment the manager holds, whose page text starts with the
		// sharpening article.
		Fragment shown = null;
		for (Fragment f : pages.getSupportFragmentManager().getFragments())
			if (f instanceof SharpPaperFragment)
				shown = f;
		assertTrue(((TextView) page(shown).getChildAt(0)).getText().toString().startsWith("Заточка"));

		Menu menu = Host.optionsMenu(pages);
		assertNotNull(menu.findItem(R.id.share).getActionProvider());
		// The shared link follows the current page: pages 3 and 1 give different links.
		assertEquals("http://shop.example/?page_id=1489", shared(pages));
		pager.setCurrentItem(1);
		assertEquals("http://shop.example/?p=2586", shared(pages));
		Host.menu(pages, R.id.orders);
		assertEquals(OrdersActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
		// The favourites item finishes the articles screen with a result that moves the home pager
		// to page 2.
		Host.menu(pages, R.id.action_favoriets);
		assertTrue(pages.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(pages).getResultCode(), shadowOf(pages).getResultIntent());
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	/** The text that the share action provider hands on, as its chooser model holds it. */
	private static String shared(Activity activity) throws Exception {
		// Looks up the chooser model under the ShareActionProvider's default history file. Its
		// intent's EXTRA_TEXT is the text offered to share, and setAccessible keeps access checks
		// from refusing the reflective calls.
		Method get = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		Method intent = model.getClass().getMethod("getIntent");
		intent.setAccessible(true);
		return ((Intent) intent.invoke(model)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The article page's own view, inside the fragment manager's frame. */
	private static ScrollView page(Fragment fragment) {
		// The fragment's view is a container whose first child is the article's ScrollView.
		return (ScrollView) ((ViewGroup) fragment.getView()).getChildAt(0);
	}

	@Test
	public void anArticleOpensAtTheWord() throws Exception {
		// For the blade type and the corrosion word, the steel page opens already scrolled down,
		// so scrollY is above 0.
		Intent blade = new Intent(activity, PaperViewActivity.class).putExtra("type", "Клинок").putExtra("word", "Коррозия");
		PaperViewActivity paper = Robolectric.buildActivity(PaperViewActivity.class, blade).setup().get();
		Host.settle();
		Fragment page = paper.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(page instanceof SteelPageFragment);
		ScrollView scroll = page(page);
		assertTrue(((TextView) scroll.getChildAt(0)).getText().toString().startsWith("Сталь клинка"));
		assertTrue(scroll.getScrollY() > 0);

		// For the handle word, the handle materials article is shown.
		Intent handle = new Intent(activity, PaperViewActivity.class).putExtra("type", "Рукоять").putExtra("word", "Рукоять");
		PaperViewActivity top = Robolectric.buildActivity(PaperViewActivity.class, handle).setup().get();
		Host.settle();
		ScrollView atTop = page(top.getSupportFragmentManager().findFragmentById(android.R.id.content));
		assertTrue(((TextView) atTop.getChildAt(0)).getText().toString().startsWith("Материалы рукояти"));
	}

	/** What the preference does when the user enters a value. */
	private static boolean change(Preference preference, String value) {
		// Calls the listener directly, so the test sees both its return value and its effect on
		// the preference without any user interface.
		return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void settingsFlagABadEmailAndShowThePartnerKeyForItsIndex() throws Exception {
		// The settings item starts an activity that finishes at once and starts
		// ApplicationPreferenceActivity.
		Host.menu(activity, R.id.settings);
		Activity router = Host.startNextActivity();
		assertTrue(router.isFinishing());
		PreferenceActivity settings = (PreferenceActivity) Host.startNextActivity();
		assertTrue(settings instanceof ApplicationPreferenceActivity);

		Preference email = settings.findPreference("email");
		// A bad email is still accepted (true), but it switches the icon to a bitmap; a valid one
		// switches it back to a colour.
		assertTrue(change(email, "ivan@"));
		assertTrue(email.getIcon() instanceof BitmapDrawable);
		change(email, "ivan@example.org");
		assertTrue(email.getIcon() instanceof ColorDrawable);

		PreferenceCategory category = (PreferenceCategory) settings.findPreference("category");
		// partner_key appears only for a matching postal index: 123456 leaves it out, and 333111
		// adds it to the category.
		assertNull(category.findPreference("partner_key"));
		change(settings.findPreference("postalIndex"), "123456");
		assertNull(category.findPreference("partner_key"));
		change(settings.findPreference("postalIndex"), "333111");
		assertNotNull(category.findPreference("partner_key"));
		assertNotNull(settings.findPreference("id"));
	}
}
