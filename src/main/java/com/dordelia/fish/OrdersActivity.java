/*
 * Lists either the current offer or the history of buy offers from DatabaseHelper in one ListView,
 * and opens on the history unless the package name ends with "spread". current() and old() each
 * release the previous adapter's cursor and install a SimpleCursorAdapter whose binder fills each
 * row's date, status text, item count, price total and remove button. The View-taking methods are
 * button handlers. History rows with status 3 fetch their status text over HTTP in a StatusTask,
 * and remove clicks go through an OrderConfirmFragment that deletes the row and requeries
 * whichever list mShowsCurrent marks as shown.
 */
package com.dordelia.fish;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.dordelia.R;
import com.dordelia.fish.db.DatabaseHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class OrdersActivity extends SherlockFragmentActivity {

	private DatabaseHelper db;
	private SimpleCursorAdapter mAdapter;
	/** Whether the list shows the current offer (true) or the order history. */
	private boolean mShowsCurrent;

	public void onStart() {
		super.onStart();
		// Every start sends one screen-view hit through a newly created analytics tracker.
		GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0").send(new HitBuilders.ScreenViewBuilder().build());
	}

	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_orders_list);
		db = DatabaseHelper.getInstance(this);
		if (getApplication().getPackageName().endsWith("spread")) {
			current();
		} else {
			old();
		}
	}	

	/**
	 * Button handler: starts OfferUploaderService with an action built from the package name, then
	 * records "offer_scheduled" in the default preferences; commit() writes it synchronously.
	 */
	public void send(View view) {
		Intent intent = new Intent(this, OfferUploaderService.class);
		intent.setAction(getPackageName() + "/truesendoffer");
		startService(intent);
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("offer_scheduled", true).commit();
	}

	private void current() {
		// The list's previous cursor is closed with its adapter.
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		mShowsCurrent = true;
		// The time, status and _id columns are bound to three views; the flag registers a content
		// observer on the cursor so that data changes reach the adapter.
		mAdapter = new SimpleCursorAdapter(this, R.layout.order_item, db.getCurrentOffer(), new String[] { "time", "status", "_id" }, new int[] { R.id.orders_time, R.id.orders_status, R.id.layout }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.orders_time) {
					// The time view shows today's date as day and short month in Russian, not the
					// value of the time column.
					SimpleDateFormat date = new SimpleDateFormat("dd MMM", new Locale("ru", "RU"));
					((TextView) view).setText(getString(R.string.orders_time_text) + " " + date.format(new Date()));

				} else if (view.getId() == R.id.orders_status) {
					String s = "";
					// Only statuses 1 and 4 get a text in this list; any other value leaves just
					// the label.
					switch (cursor.getInt(columnIndex)) {
					case 1:
						s = "Отправляется на сервер.";
						break;
					case 4:
						s = "Добавлен к общему заказу";
						break;
					}

					((TextView) view).setText(getString(R.string.orders_status_text) + s);

				} else if (view.getId() == R.id.layout) {
					// The _id column is bound to the whole row layout, so this branch fills count,
					// total and remove button from a second query of the offer's items.
					final long id = cursor.getLong(columnIndex);
					Cursor c = db.getBuyOffer(id);
					c.moveToFirst();
					((TextView) view.findViewById(R.id.orders_count)).setText(getString(R.string.orders_count_text) + " " + c.getCount());
					int total = 0;
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								// The running int total is cast back after each addition, so items
								// of 12.5 × 3 and 0.5 × 1 give 37, then (int) 37.5 = 37 again.
								total += c.getDouble(c.getColumnIndex("price")) * c.getLong(c.getColumnIndex("count"));

							} while (c.moveToNext());
						}
					}
					c.close();
					((TextView) view.findViewById(R.id.gallery_price)).setText(total + " p\u0443\u0431.");

					// The remove button is disabled while the row's status is 1.
					view.findViewById(R.id.remove).setEnabled(cursor.getInt(cursor.getColumnIndex("status")) != 1);

					// A fresh listener is created on each bind because list rows are recycled, so
					// the captured id always matches the row now shown.
					view.findViewById(R.id.remove).setOnClickListener(new RemoveOrderListener(id));
				}
				return true;
			}
		});
		ListView mainListView = (ListView) findViewById(R.id.listView);
		// The no_text view takes the list's place when the cursor has no rows.
		mainListView.setEmptyView(findViewById(R.id.no_text));
		mainListView.setAdapter(mAdapter);
	}

	/**
	 * Button handler that switches the list to the order history.
	 */
	public void last(View view) {
		old();
	}

	@SuppressWarnings("deprecation")
	private void old() {
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		mShowsCurrent = false;
		mAdapter = new SimpleCursorAdapter(this, R.layout.order_item, db.getBuyOffers(), new String[] { "time", "status", "_id" }, new int[] { R.id.orders_time, R.id.orders_status, R.id.layout }, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {

			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (view.getId() == R.id.orders_time) {
					SimpleDateFormat date = new SimpleDateFormat("dd MMM", new Locale("ru", "RU"));
					((TextView) view).setText(getString(R.string.orders_time_text) + " " + date.format(new Date()));

				} else if (view.getId() == R.id.orders_status) {
					String s = "";
					// The row is the view's tag, so a late status reply writes only into a view
					// still showing its row.
					view.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
					// Status 3 shows a placeholder and starts a StatusTask that queries the server
					// by the row's server_id; each rebind of such a row, for example while
					// scrolling, starts another request. Statuses 4 and 5 share one text.
					switch (cursor.getInt(columnIndex)) {
					case 1:
						s = "Текущий заказ.";
						break;
					case 2:
						s = "Отправляется на сервер.";
						break;
					case 3:
						s = "Загружается статус...";

						new StatusTask(view).execute("http://tracker.shop.example:9080/DaggerServer/status?id=" + cursor.getLong(cursor.getColumnIndex("server_id")));
						break;
					case 4:
					case 5:
						s = "Обработан.";
						break;
					}

					((TextView) view).setText(getString(R.string.orders_status_text) + s);

				} else if (view.getId() == R.id.layout) {
					final long id = cursor.getLong(columnIndex);
					Cursor c = db.getBuyOffer(id);
					c.moveToFirst();
					((TextView) view.findViewById(R.id.orders_count)).setText(getString(R.string.orders_count_text) + " " + c.getCount());
					int total = 0;
					if (c != null) {
						if (c.moveToFirst()) {
							do {
								total += c.getDouble(c.getColumnIndex("price")) * c.getLong(c.getColumnIndex("count"));

							} while (c.moveToNext());
						}
					}
					c.close();
					((TextView) view.findViewById(R.id.gallery_price)).setText(total + " p\u0443\u0431.");

					view.findViewById(R.id.remove).setEnabled(cursor.getInt(cursor.getColumnIndex("status")) != 1);

					view.findViewById(R.id.remove).setOnClickListener(new RemoveOrderListener(id));
				}
				return true;
			}
		});
		ListView mainListView = (ListView) findViewById(R.id.listView);
		mainListView.setEmptyView(findViewById(R.id.no_text));
		mainListView.setAdapter(mAdapter);
	}
	
	/**
	 * Button handler that switches the list to the current offer.
	 */
	public void current(View v){
		current();
	}

	/**
	 * Fetches status text with a GET on a background thread. Any IOException turns into a fixed
	 * error text, and onPostExecute writes the result after the label on the UI thread, if the view
	 * still shows the row it was started for.
	 */
	private class StatusTask extends AsyncTask<String, Void, String> {

		private final View view;
		private final Object row;

		public StatusTask(View view) {
			this.view = view;
			// Captures the tag that the binder sets just before it creates the task, so row holds
			// this row's _id.
			this.row = view.getTag();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only params[0], the full status URL, is used.
			HttpGet httpGet = new HttpGet(params[0]);
			httpGet.setHeader("Content-Type", "text/plain; charset=utf-8");
			HttpClient htc = new DefaultHttpClient();
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String status = null;
			try {
				// BasicResponseHandler returns the body for 2xx replies and otherwise throws
				// HttpResponseException, an IOException, so HTTP errors also end in the error
				// text.
				status = htc.execute(httpGet, responseHandler);
				System.out.println(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = "Ошибка.";
			}
			return status;
		}

		protected void onPostExecute(String result) {
			// If the recycled view now carries another row's id, the reply is dropped.
			if (row.equals(view.getTag()))
				((TextView) view).setText(getString(R.string.orders_status_text) + result);
		}
	}

	private class RemoveOrderListener implements View.OnClickListener {

		private final long id;

		public RemoveOrderListener(long id) {
			this.id = id;
		}

		public void onClick(View view) {
			// Order id 0 only fills the arguments; the overridden doPositive uses the captured row
			// id instead.
			OrderConfirmFragment dialog = new OrderConfirmFragment(0) {
				@Override
				protected void doPositive() {
					// The id is narrowed to int for removeOrder.
					db.removeOrder((int) id);
					// changeCursor closes the old cursor and swaps in a new query of the list that
					// is visible now, chosen by mShowsCurrent.
					mAdapter.changeCursor(mShowsCurrent ? db.getCurrentOffer() : db.getBuyOffers());
					mAdapter.notifyDataSetChanged();
				}
			};
			dialog.setTitle(getString(R.string.remove_orders_dialog));
			dialog.show(getSupportFragmentManager(), "kuku");
		}
	}

}
