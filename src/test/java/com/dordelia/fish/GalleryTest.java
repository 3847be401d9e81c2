/*
 * Robolectric tests of the offer gallery and the lists it feeds, each starting from a finished
 * first run. openFromGrid taps an item in a category grid and waits for the gallery's first
 * picture. count reads the favourites and recents lists from the provider. The tests step through
 * pictures, switch favourites on and off and check the favourites page and its order button, fill
 * recents and the home thumbnails, and add an offer to the order from a grid.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4, 5, 6 and 8: the offer gallery, favourites, recents and adding to the order from a grid. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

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

	/** Opens the gallery of the category grid's item, as a tap on it does. */
	private FullScreenGallery openFromGrid(long categoryId, int position) throws Exception {
		// Category pages sit three past the category id, so category 1 is page 4.
		pager.setCurrentItem((int) categoryId + 3);
		GridView grid = Host.categoryGrid(activity, categoryId);
		// Passing the child view, position and row id acts like a tap, which is expected to start
		// FullScreenGallery for that offer.
		grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
		FullScreenGallery gallery = (FullScreenGallery) Host.startNextActivity();
		// Waits until the picture has been decoded into a BitmapDrawable, so callers get a gallery
		// that has finished loading.
		Host.until(() -> ((ImageView) gallery.findViewById(R.id.zoom)).getDrawable() instanceof BitmapDrawable);
		return gallery;
	}

	private int count(String segment) {
		// The segments are used as the provider spells them ("resents", "favoriets"), and the row
		// count of the cursor is the size of the list.
		Cursor c = activity.getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "Category/" + segment), null, null, null, null);
		return c.getCount();
	}

	private String picCount(FullScreenGallery gallery) {
		return ((TextView) gallery.findViewById(R.id.gallery_pic_count)).getText().toString();
	}

	@Test
	public void galleryDownloadsPicturesStepsThroughThemAndRecordsTheView() throws Exception {
		FullScreenGallery gallery = openFromGrid(1, 1);
		// The gallery opens on the first of two pictures, and the offer is already in recents.
		assertEquals("1/2", picCount(gallery));
		assertEquals(1, count("resents"));

		gallery.findViewById(R.id.full_next).performClick();
		// The second picture has to load first, so the test waits. After that, next wraps from 2/2
		// to 1/2 and prev wraps back.
		Host.until(() -> "2/2".equals(picCount(gallery)));
		gallery.findViewById(R.id.full_next).performClick();
		assertEquals("1/2", picCount(gallery));
		gallery.findViewById(R.id.full_prev).performClick();
		assertEquals("2/2", picCount(gallery));

	}

	@Test
	public void favouriteToggleStoresTheOfferAndTheFavouritesPageOrdersThem() throws Exception {
		pager.setCurrentItem(2);
		Host.settle();
		// The fragment of the favourites page is looked up in FavoriteFragment.map under its page
		// number, 2.
		View favourites = FavoriteFragment.map.get(2).getView();
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.text).getVisibility());
		assertTrue(((TextView) favourites.findViewById(R.id.text)).getText().toString().startsWith(activity.getString(R.string.no_fav)));
		assertFalse(favourites.findViewById(R.id.fav_order).isEnabled());

		// Each favourite added is expected to show the favourites toast and vibrate for 300 ms.
		for (int position = 0; position < 2; position++) {
			FullScreenGallery gallery = openFromGrid(2, position);
			((CheckBox) gallery.findViewById(R.id.favorites)).setChecked(true);
			assertEquals(gallery.getString(R.string.toast_favoriets), ShadowToast.getTextOfLatestToast());
			assertEquals(300, shadowOf((Vibrator) gallery.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		}
		assertEquals(2, count("favoriets"));
		Host.settle();
		assertEquals(View.GONE, favourites.findViewById(R.id.text).getVisibility());
		assertTrue(favourites.findViewById(R.id.fav_order).isEnabled());

		// With two favourites the gallery still opens, and knows the second one is a favourite.
		FullScreenGallery again = openFromGrid(2, 1);
		CheckBox star = (CheckBox) again.findViewById(R.id.favorites);
		assertTrue(star.isChecked());
		star.setChecked(false);
		// Unchecking deletes the row at once, and after settling the favourites grid holds one
		// item. Checking again brings the count back to two.
		assertEquals(1, count("favoriets"));
		Host.settle();
		assertEquals(1, ((AdapterView<?>) favourites.findViewById(R.id.category)).getAdapter().getCount());
		star.setChecked(true);

		// A new launch must still see both favourites. The order button is expected to open
		// OrderActivity with one row per favourite plus one more row.
		TabActivity fresh = Host.launch();
		ViewPager freshPager = (ViewPager) fresh.findViewById(R.id.pager);
		freshPager.setCurrentItem(2);
		Host.settle();
		favourites = FavoriteFragment.map.get(2).getView();
		assertEquals(View.GONE, favourites.findViewById(R.id.text).getVisibility());
		favourites.findViewById(R.id.fav_order).performClick();
		OrderActivity order = (OrderActivity) Host.startNextActivity();
		assertEquals(2, ((android.widget.ListView) order.findViewById(R.id.listView)).getAdapter().getCount() - 1);
	}

	@Test
	public void recentsFillTheirPageAndTheHomeThumbnails() throws Exception {
		// After two offers of category 3 are opened, the first home thumbnail is expected to be a
		// 120-pixel-wide bitmap tagged with offer id 6, the third slot is expected to be hidden,
		// and a tap opens offer 6.
		openFromGrid(3, 0);
		openFromGrid(3, 1);
		TabActivity fresh = Host.launch();
		Host.settle();
		ImageView spec1 = (ImageView) fresh.findViewById(R.id.spec1);
		assertEquals(View.VISIBLE, spec1.getVisibility());
		assertEquals(120, ((BitmapDrawable) spec1.getDrawable()).getBitmap().getWidth());
		assertEquals(6L, spec1.getTag());
		assertEquals(View.GONE, fresh.findViewById(R.id.spec3).getVisibility());

		spec1.performClick();
		Intent opened = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(6L, opened.getLongExtra("offer_id", 0));

		ViewPager freshPager = (ViewPager) fresh.findViewById(R.id.pager);
		freshPager.setCurrentItem(3);
		Host.settle();
		assertEquals(2, count("resents"));
	}

	@Test
	public void addToOrderFromAGridConfirmsVibratesAndStoresTheRow() throws Exception {
		// Page 5 is category 2's grid. The order button of its second item must show the dialog,
		// and accepting it vibrates and stores offer 4 in the order table.
		pager.setCurrentItem(5);
		GridView grid = Host.categoryGrid(activity, 2);
		grid.getChildAt(1).findViewById(R.id.imageButton).performClick();
		AlertDialog confirm = Host.dialog(activity, "dialog");
		assertEquals(activity.getString(R.string.order_dialog_title), Host.title(confirm));
		Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Cursor order = activity.getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "order"), null, null, null, null);
		assertTrue(order.moveToFirst());
		assertEquals("Клинок булатный", order.getString(order.getColumnIndex("name")));
		assertEquals(4L, order.getLong(order.getColumnIndex("_id")));
	}
}
