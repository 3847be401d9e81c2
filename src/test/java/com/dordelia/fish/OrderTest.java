/*
 * Robolectric tests for the order screen, sending an order to the shop server, deferred sending
 * and the orders history. setUp finishes a first run, adds offers 1 and 3 to the current order
 * through the content provider's addtoorder URI, then opens OrderActivity, so each test starts
 * with two lines of one item each. A send goes from the form button to a queued service start,
 * which Host.runNextService runs. The service posts to the server, and its result shows in a
 * dialog fragment tagged "1". When the network or the server is unavailable, the order is kept and
 * offer_scheduled is set, and a connectivity change or the retry alarm sends it later.
 */
package com.dordelia.fish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DataDatabaseHelper;
import com.dordelia.fish.db.DatabaseHelper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 9, 10 and 11: the order screen, sending it to the shop server, deferred sending and the orders history. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/**
	 * Built only after both inserts, so its list shows the two order lines.
	 */
	private OrderActivity order;

	@Before
	public void setUp() throws Exception {
		Host.start();
		TabActivity catalogue = Host.firstRun();
		// Local offer ids; the server records them as 1001 and 1003, as the asserted order strings
		// show.
		for (long offer : new long[] { 1, 3 }) {
			ContentValues values = new ContentValues();
			values.put("orderId", offer);
			catalogue.getContentResolver().insert(Uri.parse(DaggerContentProvider.URI_BASE + "addtoorder"), values);
		}
		order = Robolectric.buildActivity(OrderActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		Host.stop();
	}

	private View row(int position) {
		// The ListView makes no child rows until it is measured and laid out, so each lookup lays
		// it out on the 480x800 screen first.
		return Host.layout((ListView) order.findViewById(R.id.listView)).getChildAt(position);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Scans the whole order cursor for the row whose _id is the offer id; a line that was removed,
	 * or never added, reads as 0.
	 */
	private int countInStore(long offerId) {
		Cursor c = order.getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "order"), null, null, null, null);
		while (c.moveToNext())
			if (c.getLong(c.getColumnIndex("_id")) == offerId)
				return c.getInt(c.getColumnIndex("count"));
		return 0;
	}

	private void fill(String email, String phone) {
		((EditText) order.findViewById(R.id.form_frist)).setText("Иван");
		((EditText) order.findViewById(R.id.form_email)).setText(email);
		((EditText) order.findViewById(R.id.form_phone)).setText(phone);
		((Spinner) order.findViewById(R.id.form_country)).setSelection(1);
	}

	/**
	 * Fills a valid form, sends it, runs the queued sending service and waits for the result
	 * dialog "1"; callers tell sent, mismatch and error apart by its title.
	 */
	private AlertDialog send() throws Exception {
		fill("ivan@example.org", "+79001234567");
		order.findViewById(R.id.form_ok).performClick();
		Host.runNextService();
		Host.until(() -> order.getSupportFragmentManager().findFragmentByTag("1") != null);
		return Host.dialog(order, "1");
	}

	@Test
	public void rowsChangeTheirCountAndAreRemovedWithTheTotalFollowing() throws Exception {
		// One of each line costs 3000, and the plus step below shows that offer 1 costs 1250, so
		// offer 3 costs 1750. Two of offer 1 give 2 × 1250 = 2500 and a total of 2500 + 1750 =
		// 4250.
		assertEquals("3000 pуб.", text(order.getWindow().getDecorView(), R.id.total_price));
		View first = row(0);
		assertEquals("Нож охотничий", text(first, R.id.textView));
		first.findViewById(R.id.order_plus).performClick();
		assertEquals("2", text(first, R.id.order_edit));
		assertEquals("2500.0p", text(first, R.id.price));
		assertEquals(2, countInStore(1));
		assertEquals("4250 pуб.", text(order.getWindow().getDecorView(), R.id.total_price));
		// Two minus clicks from a count of 2 end at 1, not 0.
		first.findViewById(R.id.order_minus).performClick();
		first.findViewById(R.id.order_minus).performClick();
		assertEquals(1, countInStore(1));
		EditText emptied = (EditText) first.findViewById(R.id.order_edit);
		// An emptied field followed by plus and Done leaves the stored count at 1, so an empty
		// entry does not zero the line.
		emptied.setText("");
		first.findViewById(R.id.order_plus).performClick();
		emptied.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(1, countInStore(1));

		EditText typed = (EditText) row(1).findViewById(R.id.order_edit);
		// Typing 3 and pressing Done stores 3, giving a total of 1250 + 3 × 1750 = 6500.
		typed.setText("3");
		typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(3, countInStore(3));
		assertEquals("6500 pуб.", text(order.getWindow().getDecorView(), R.id.total_price));

		// Removing asks for confirmation in the dialog tagged "dialog"; once confirmed, offer 3 is
		// gone and only offer 1's 1250 is left in the total.
		row(1).findViewById(R.id.remove).performClick();
		AlertDialog confirm = Host.dialog(order, "dialog");
		assertEquals(order.getString(R.string.order_remove_dialog_title), Host.title(confirm));
		Host.click(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, countInStore(3));
		assertEquals(1 + 1, ((ListView) order.findViewById(R.id.listView)).getCount());
		assertEquals("1250 pуб.", text(order.getWindow().getDecorView(), R.id.total_price));
	}

	@Test
	public void theFormChecksEmailAndPhoneAndIsSavedRestoredAndCleared() throws Exception {
		// An email without a domain colours the email field 0xaaff0000; a bad phone colours the
		// phone field instead, and neither case starts the send service.
		fill("ivan@", "+79001234567");
		order.findViewById(R.id.form_ok).performClick();
		assertEquals(0xaaff0000, ((ColorDrawable) order.findViewById(R.id.form_email).getBackground()).getColor());
		fill("ivan@example.org", "phone?");
		order.findViewById(R.id.form_ok).performClick();
		assertEquals(0xaaff0000, ((ColorDrawable) order.findViewById(R.id.form_phone).getBackground()).getColor());
		assertNull(org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedService());

		fill("ivan@example.org", "+79001234567");
		order.findViewById(R.id.form_ok).performClick();
		// A valid form starts the service with the action "<package>/sendoffer", and the button
		// switches to the sending label.
		assertEquals(order.getPackageName() + "/sendoffer", org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedService().getAction());
		assertEquals(order.getString(R.string.order_sending), ((Button) order.findViewById(R.id.form_ok)).getText());

		// A new OrderActivity restores the saved form; clear then empties it and returns the
		// spinner to "Russia", which is read only after layout.
		OrderActivity reopened = Robolectric.buildActivity(OrderActivity.class).setup().get();
		assertEquals("ivan@example.org", text(reopened.getWindow().getDecorView(), R.id.form_email));
		assertEquals("Belarus", ((Spinner) reopened.findViewById(R.id.form_country)).getSelectedItem());
		reopened.findViewById(R.id.form_clear).performClick();
		assertEquals("", text(reopened.getWindow().getDecorView(), R.id.form_email));
		assertEquals("Russia", ((Spinner) Host.layout(reopened.findViewById(R.id.form_country))).getSelectedItem());

		// The order is still marked as sending, so the button now offers to cancel in dialog "1";
		// confirming the cancel restores the normal label.
		reopened.findViewById(R.id.form_ok).performClick();
		AlertDialog cancel = Host.dialog(reopened, "1");
		assertEquals(order.getString(R.string.order_dialog_cancel), Host.title(cancel));
		Host.click(cancel, DialogInterface.BUTTON_POSITIVE);
		assertEquals(order.getString(R.string.form_ok), ((Button) reopened.findViewById(R.id.form_ok)).getText());
	}

	@Test
	public void sendingPostsTheOrderAndShowsSentAndKeepsTheServerNumber() throws Exception {
		AlertDialog sent = send();
		assertEquals(order.getString(R.string.order_send_title), Host.title(sent));
		// The server files the order under number 1, with each line as "offer x count", and the
		// local order row keeps that number as server_id.
		assertEquals("[1001 x 1, 1003 x 1]", Host.server.orders.get(1L).toString());
		Cursor orders = DatabaseHelper.getInstance(order).getBuyOffers();
		assertTrue(orders.moveToFirst());
		assertEquals(1, orders.getLong(orders.getColumnIndex("server_id")));
		Host.click(sent, DialogInterface.BUTTON_POSITIVE);
		assertTrue(order.isFinishing());
	}

	@Test
	public void aCatalogueTheServerDoesNotHaveAsksToUpdate() throws Exception {
		// The server now reports version 102, so it refuses the app's catalogue: nothing is
		// stored, the mismatch dialog shows, and confirming it starts the update service.
		Host.serveChangedCatalogue("update Version set exportNumb = 102");

		AlertDialog mismatch = send();
		assertEquals(order.getString(R.string.order_mismatch_catalog), Host.title(mismatch));
		assertTrue(Host.server.orders.isEmpty());
		Host.click(mismatch, DialogInterface.BUTTON_POSITIVE);
		assertEquals("update", org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedService().getStringExtra("data"));
	}

	@Test
	public void withTheServerDownTheErrorShowsAndTheOrderIsKept() throws Exception {
		// With the server down the send fails: the error dialog shows, the local order gets status
		// 2 and offer_scheduled is set. A new server on the bundled catalogue then receives it
		// after a connectivity change.
		Host.stop();
		AlertDialog error = send();
		assertTrue(Host.title(error).toString().startsWith("Возникла ошибка"));
		Cursor orders = DatabaseHelper.getInstance(order).getBuyOffers();
		assertTrue(orders.moveToFirst());
		assertEquals(2, orders.getInt(orders.getColumnIndex("status")));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(order).getBoolean("offer_scheduled", false));
		Host.server = new shopserver.ShopServer(new File("src/main/assets/node.db"), new File("stubs/pictures")).start();
		connectivityChanges();
		Host.until(() -> Host.server.orders.size() == 1);
	}

	@Test
	public void aLineWhoseOfferLeftTheCatalogueIsLeftOut() throws Exception {
		// Offer 3 is deleted from the app's catalogue before sending, so the server receives only
		// the line for 1001.
		DataDatabaseHelper.getInstance(order).getWritableDatabase().execSQL("delete from offer where id = 3");
		assertEquals(order.getString(R.string.order_send_title), Host.title(send()));
		assertEquals("[1001 x 1]", Host.server.orders.get(1L).toString());
	}

	private void connectivityChanges() throws Exception {
		// Delivers CONNECTIVITY_ACTION to the receiver directly, then runs the service it starts
		// and lets its work settle.
		new OnConnectionReceiver().onReceive(Host.app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.runNextService();
		Host.settle();
	}

	@Test
	public void anOfflineOrderGoesOutOnceWhenTheConnectionIsBack() throws Exception {
		// While offline the service sends nothing and only sets offer_scheduled.
		Host.connect(false);
		fill("ivan@example.org", "+79001234567");
		order.findViewById(R.id.form_ok).performClick();
		Host.runNextService();
		Host.settle();
		assertTrue(Host.server.orders.isEmpty());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(order).getBoolean("offer_scheduled", false));

		Host.connect(true);
		// The first change back online sends the order; the second change must not send it again,
		// so the server holds exactly one order.
		connectivityChanges();
		Host.until(() -> Host.server.orders.size() == 1);
		connectivityChanges();
		assertEquals(1, Host.server.orders.size());
		assertEquals("[1001 x 1, 1003 x 1]", Host.server.orders.get(1L).toString());
	}

	@Test
	public void theRetryAlarmSendsAnOfflineOrderWhileTheServiceRuns() throws Exception {
		Host.connect(false);
		fill("ivan@example.org", "+79001234567");
		order.findViewById(R.id.form_ok).performClick();
		// The offline send schedules an alarm. Its saved intent is fed to the same service
		// instance with startId 2 after the network is back, and that resend reaches the server.
		Service service = Host.runNextService();
		Host.connect(true);
		PendingIntent alarm = shadowOf((AlarmManager) order.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation;
		service.onStartCommand(shadowOf(alarm).getSavedIntent(), 0, 2);
		Host.until(() -> Host.server.orders.size() == 1);
	}

	@Test
	public void anOrderSentOnlineDoesNotGoOutAgainOnAConnectionChange() throws Exception {
		// After a successful online send, offer_scheduled gives a connectivity change nothing to
		// resend.
		send();
		connectivityChanges();
		assertEquals(1, Host.server.orders.size());
	}

	@Test
	public void historyShowsSentOrdersAsksTheServerForStatusThreeAndRemoves() throws Exception {
		// The sent order is set to status 3, and the order named by the current_offer preference,
		// defaulting to 1, is set to status 2.
		Host.click(send(), DialogInterface.BUTTON_NEGATIVE);
		DatabaseHelper db = DatabaseHelper.getInstance(order);
		Cursor sent = db.getBuyOffers();
		sent.moveToFirst();
		int first = sent.getInt(sent.getColumnIndex("_id"));
		db.setOrderStatus(first, 3);
		db.setOrderStatus(PreferenceManager.getDefaultSharedPreferences(order).getInt("current_offer", 1), 2);

		OrdersActivity history = Robolectric.buildActivity(OrdersActivity.class).setup().get();
		ListView list = Host.layout((ListView) history.findViewById(R.id.listView));
		View row = list.getChildAt(0);
		// The first history row shows 2 items costing 3000; its status text comes from the
		// server's reply, so the test waits for it.
		assertEquals(history.getString(R.string.orders_count_text) + " 2", text(row, R.id.orders_count));
		assertEquals("3000 p\u0443\u0431.", text(row, R.id.gallery_price));
		Host.until(() -> text(row, R.id.orders_status).endsWith("заказ 1 принят, позиций: 2"));
		// A row view reused for another row before the status reply keeps that row's status.
		View reused = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, reused, list);
		Host.settle();
		assertTrue(text(reused, R.id.orders_status).endsWith("Отправляется на сервер."));

		// The current filter first shows the empty text. After the order is set to status 4, it
		// lists a row that is removed through dialog "kuku", and the last filter still shows one
		// order.
		history.findViewById(R.id.current).performClick();
		assertEquals(View.VISIBLE, history.findViewById(R.id.no_text).getVisibility());
		db.setOrderStatus(first, 4);
		history.findViewById(R.id.current).performClick();
		Host.layout(list).getChildAt(0).findViewById(R.id.remove).performClick();
		AlertDialog remove = Host.dialog(history, "kuku");
		assertEquals(history.getString(R.string.remove_orders_dialog), Host.title(remove));
		Host.click(remove, DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, list.getAdapter().getCount());
		history.findViewById(R.id.last).performClick();
		assertEquals(1, list.getAdapter().getCount());

		// Sending from history starts the "<package>/truesendoffer" service and sets
		// offer_scheduled.
		history.findViewById(R.id.send).performClick();
		assertEquals(history.getPackageName() + "/truesendoffer", org.robolectric.Shadows.shadowOf(Host.app()).getNextStartedService().getAction());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(history).getBoolean("offer_scheduled", false));
	}
}
