/*
 * Sends a customer's order to a server in the background and keeps it pending while the device is
 * offline. A "/sendoffer" start reads the contact fields from default shared preferences, closes
 * the current order in DatabaseHelper and opens a new one. It then either runs NewOfferSendTask at
 * once or stores the fields in mScheduledFields with the "offer_scheduled" flag set. Any other
 * start action, such as the alarm set in onCreate or one forwarded by OnConnectionReceiver, sends
 * those stored fields once a network is up. The task posts the order as JSON, shows progress and
 * result notifications under id 16, broadcasts the status, clears the flag and the alarm on
 * success, and stops the service.
 */
package com.dordelia.fish;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DatabaseHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferUploaderService extends Service {

	/**
	 * Set in onCreate and used by both task callbacks to post and then replace notification 16.
	 */
	private NotificationManager mNotificationManager;
	/**
	 * The order kept while it waits to be sent, built on creation or by an order made offline; the
	 * next start that is not a new order sends it once the connection is there.
	 */
	private HashMap<String, String> mScheduledFields;

	@Override
	public void onCreate() {
		super.onCreate();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (isNotConnected()) {
			// установим будильник чтобы через какой-то интервал пинги отсылать в надежде, что поймаем подключение
			Calendar updateTime = Calendar.getInstance();
			updateTime.setTimeInMillis(System.currentTimeMillis());
			Intent retry = new Intent(this, OfferUploaderService.class);
			retry.setAction(getPackageName() + "/truesendoffer");
			// The alarm first fires 60 000 ms from now, then about every half hour, waking the
			// device (RTC_WAKEUP). FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the
			// same action and request code 0.
			PendingIntent recurringSend = PendingIntent.getService(this, 0, retry, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateTime.getTimeInMillis() + 60 * 1000, AlarmManager.INTERVAL_HALF_HOUR, recurringSend);

		}
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The nine keys and their empty-string defaults match those written by the "/sendoffer"
		// branch, so an order sent from either path carries the same fields.
		if(sp.getBoolean("offer_scheduled", false))
		{
			HashMap<String, String> fields = new HashMap<String, String>();
			fields.put("adress", sp.getString("adress", ""));
			fields.put("city", sp.getString("city", ""));
			fields.put("comments", sp.getString("comments", ""));
			fields.put("country", sp.getString("country", ""));
			fields.put("email", sp.getString("email", ""));
			fields.put("fristName", sp.getString("fristName", ""));
			fields.put("postalIndex", sp.getString("postalIndex", ""));
			fields.put("lastName", sp.getString("lastName", ""));
			fields.put("phone", sp.getString("phone", ""));
			mScheduledFields = fields;
		}
	}

	/**
	 * A missing active network counts as offline, the same as one that exists but is not
	 * connected.
	 */
	private boolean isNotConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo == null || !activeNetworkInfo.isConnected();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or a null action does nothing here; the start still returns the superclass
		// result.
		if (intent != null) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			if (intent.getAction() != null) {
				// Every action but "/sendoffer" is a retry trigger. The stored fields go out only
				// if all three hold: fields in memory, the flag still set, and a network up.
				if (!intent.getAction().equals(getPackageName() + "/sendoffer")) {
					if (mScheduledFields != null && sp.getBoolean("offer_scheduled", false) && !isNotConnected()) {
						new NewOfferSendTask().execute(mScheduledFields);
						// Sent once only.
						mScheduledFields = null;
					}
				}

				if (intent.getAction().equals(getPackageName() + "/sendoffer")) {

					HashMap<String, String> fields = new HashMap<String, String>();
					fields.put("adress", sp.getString("adress", ""));
					fields.put("city", sp.getString("city", ""));
					fields.put("comments", sp.getString("comments", ""));
					fields.put("country", sp.getString("country", ""));
					fields.put("email", sp.getString("email", ""));
					fields.put("fristName", sp.getString("fristName", ""));
					fields.put("postalIndex", sp.getString("postalIndex", ""));
					fields.put("lastName", sp.getString("lastName", ""));
					fields.put("phone", sp.getString("phone", ""));
					// The order is closed and a new one opened before the send task reads the
					// closed one as current_offer - 1.
					DatabaseHelper db = DatabaseHelper.getInstance(OfferUploaderService.this);
					// Status 2 is written to the order id held in "current_offer" (1 when none is
					// stored). For example, with current_offer 5, order 5 is closed and the id
					// returned by newOrder(5) becomes the new current_offer.
					db.setOrderStatus(sp.getInt("current_offer", 1), 2);
					sp.edit()
					.putInt("current_offer",(int) db.newOrder(sp.getInt("current_offer", 1))).apply();

					// A new order goes out with its own fields; offline they wait for the connection.
					mScheduledFields = null;
					if (!isNotConnected()) {
						new NewOfferSendTask().execute(fields);
					}
					else {
						// commit writes the flag to storage before returning. onCreate reads this
						// flag to rebuild mScheduledFields if the service is created again.
						sp.edit().putBoolean("offer_scheduled", true).commit();
						mScheduledFields = fields;
					}
				
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Runs one send. onPreExecute posts an ongoing notification, doInBackground makes the network
	 * call on a worker thread and returns the status, and onPostExecute records the outcome on the
	 * main thread and stops the service. Its own doInBackground sends the order rows as GET query
	 * parameters; NewOfferSendTask replaces that step.
	 */
	private class OfferSendTask extends
			AsyncTask<AbstractMap<String, String>, Void, Integer> {

		@Override
		protected void onPostExecute(Integer result) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(OfferUploaderService.this);
			// A failed send (-2) stays scheduled for the next start.
			sp.edit().putBoolean("offer_scheduled", result == -2).commit();

			// The broadcast's action is the bare package name and its "status" extra carries the
			// task result, so receivers filter on that action to learn the outcome.
			Intent intent = new Intent(getPackageName());
			intent.putExtra("status", result);
			sendBroadcast(intent);
			// Reusing id 16 makes this result notification replace the ongoing one from
			// onPreExecute. Auto-cancel removes it once tapped, and tapping opens OrderActivity.
			Notification noti = new Notification(
					R.drawable.ic_launcher,
					getString(R.string.order_notif_title), System.currentTimeMillis());
			noti.flags |= Notification.FLAG_AUTO_CANCEL;

			CharSequence contentTitle = getResources().getString(
					R.string.app_name);
			Intent notificationIntent = new Intent(OfferUploaderService.this,
					OrderActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(
					OfferUploaderService.this, Intent.FLAG_ACTIVITY_SINGLE_TOP,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			noti.setLatestEventInfo(OfferUploaderService.this, contentTitle,
					getString(result == -2 ? R.string.order_notif_error : R.string.order_notif_complete),
					contentIntent);

			// The intent built here has the same component, action and request code 0 as the one
			// from onCreate. It therefore matches that PendingIntent, and AlarmManager.cancel
			// stops the half-hourly retries.
			if (result != -2) {
				AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
				Calendar updateTime = Calendar.getInstance();
				updateTime.setTimeInMillis(System.currentTimeMillis());
				Intent retry = new Intent(OfferUploaderService.this,
						OfferUploaderService.class);
				retry.setAction(getPackageName() + "/truesendoffer");
				PendingIntent recurringSend = PendingIntent.getService(
						OfferUploaderService.this, 0, retry,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarms.cancel(recurringSend);
			}
			mNotificationManager.notify(16, noti);
			super.onPostExecute(result);
			// The service stops whatever the result; a pending order stays recorded in
			// preferences, and onCreate rebuilds it on the next start.
			stopSelf();
		}

		@Override
		protected void onPreExecute() {
			Notification noti = new Notification(
					R.drawable.ic_launcher,
					getString(R.string.order_notif_title), System.currentTimeMillis());
			noti.flags |= Notification.FLAG_AUTO_CANCEL;
			// FLAG_ONGOING_EVENT keeps this "in progress" notification from being swiped away
			// while the send runs; tapping it opens OrdersActivity.
			noti.flags |= Notification.FLAG_ONGOING_EVENT;

			CharSequence contentTitle = getResources().getString(
					R.string.app_name);
			Intent notificationIntent = new Intent(OfferUploaderService.this,
					OrdersActivity.class);

			PendingIntent contentIntent = PendingIntent.getActivity(
					OfferUploaderService.this, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			noti.setLatestEventInfo(OfferUploaderService.this, contentTitle,
					getString(R.string.order_notif_process),
					contentIntent);

			mNotificationManager.notify(16, noti);

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected Integer doInBackground(
				AbstractMap<String, String>... fields) {
			// -2 is the value onPostExecute reads as failure; an empty field map returns it at
			// once.
			int status = -2;

			if (fields[0].isEmpty()) {
				return status;
			}
			try {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// строки заказа передаются параметрами запроса
				Cursor c = getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "order/"), null, null, null, null);
				if(c==null || !c.moveToFirst())
					return status;
				int j=0;
				// Rows are numbered from 1 in j, and each column becomes a parameter named "o"
				// plus the row number plus the column name; a column named price in the second row
				// gives "o2price". Columns whose names contain "description" or "youtube" are left
				// out, and a column that cannot be read is skipped silently.
				do {
					j++;
					for (int i = 0; i < c.getColumnCount(); i++)
					{
						try{
							String name = c.getColumnName(i);
							if(!name.contains("description") && !name.contains("youtube"))
								nvps.add(new BasicNameValuePair("o"+j+name, c.getString(i)));
						} catch(Exception e){}
					}
					nvps.add(new BasicNameValuePair("o"+j+"count", ""+c.getInt(c.getColumnIndex("count"))));
				}
				while(c.moveToNext());

				// The customer fields follow the order rows, under their own keys.
				for (String key : fields[0].keySet()) {
					nvps.add(new BasicNameValuePair(key, fields[0].get(key)));
				}
				// All parameters travel in the GET query string, URL-encoded as UTF-8.
				String request = URLEncodedUtils.format(nvps,
						"utf-8");
				String url = "http://tracker.example:9080/DaggerServer2/api?" + request;

				Log.d("OfferService", "request: " + nvps.size() + " parameters");

				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("Content-Type", "text/plain; charset=utf-8");
				HttpClient htc = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body for a reply below 300 and throws
				// HttpResponseException, a ClientProtocolException, otherwise.
				String response = htc.execute(httpGet, responseHandler);
					System.out.println(response);
					try{
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(OfferUploaderService.this);
						// The body is parsed as a plain number and stored as the server id of the
						// closed order (current_offer - 1); a body that is not a number is only
						// logged.
						DatabaseHelper.getInstance(OfferUploaderService.this).updateOrdersId(sp.getInt("current_offer", 1)-1, Long.parseLong(response));
					} catch(Exception e)
					{
						e.printStackTrace();
					}
				publishProgress();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return status;
		}
	}
	
	
	/**
	 * Keeps OfferSendTask's notifications and result handling, but sends the order as one JSON
	 * body by POST and takes its status from the server's reply.
	 */
	private class NewOfferSendTask extends
			OfferSendTask {
		
		@Override
		protected Integer doInBackground(
				AbstractMap<String, String>... fields) {
			int status = -2;

			if (fields[0].isEmpty()) {
				return status;
			}
			try {
				// The customer fields become top-level keys of the JSON order, alongside "version"
				// from DatabaseHelper.getVersion() and an "offers" array of {"id": extId, "count":
				// n} entries.
				JSONObject order = new JSONObject(fields[0]);
				
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				
				DatabaseHelper db = DatabaseHelper
						.getInstance(OfferUploaderService.this);
				order.put("version", db.getVersion());

				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(OfferUploaderService.this);
				// The lines of the order just closed by onStartCommand are read as current_offer -
				// 1. If there are no such lines, the task ends with status -2 and the cursor
				// closed.
				Cursor c = db.getBuyOffer(sp.getInt("current_offer", 1)-1);
				if (c == null || !c.moveToFirst()) {
					if (c != null)
						c.close();
					return status;
				}
					JSONArray jsonArray = new JSONArray();
				do {
					JSONObject obj = new JSONObject();
					{
						
						try
						{
							// Each line's offer_id is looked up in the catalogue, and the line is
							// sent as that offer's extId with the line's own count.
							Cursor cur =  db.getOffer(c.getInt(c.getColumnIndex("offer_id")));
							// A line whose offer left the catalogue is not sent.
							if (!cur.moveToFirst()) {
								cur.close();
								// Inside a do-while, continue jumps to the moveToNext test, so the
								// following line is still read.
								continue;
							}
							obj.put("id", cur.getString(cur.getColumnIndex("extId")));
							obj.put("count", c.getInt(c.getColumnIndex("count")));
							cur.close();
						} catch(JSONException e)
						{
							e.printStackTrace();
						}
					}
					
					jsonArray.put(obj);
				} while (c.moveToNext());
				c.close();
				
				try
				{
					order.put("offers", jsonArray);
				} catch(JSONException e)
				{
					e.printStackTrace();
				}
				
				Log.d("BUY", "offers:" + jsonArray);

				String request = URLEncodedUtils.format(nvps,
						"utf-8");
				String url = "http://tracker.example:9080/DaggerServer2/buy";

				Log.d("OfferService", "request:" + request);

				HttpPost httpPost = new HttpPost(url);
				// The JSON goes out as the request body, encoded as UTF-8.
				httpPost.setEntity(new StringEntity(order.toString(), "utf-8"));
				httpPost.setHeader("Content-Type", "text/plain; charset=utf-8");
			
				HttpClient htc = new DefaultHttpClient();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = htc.execute(httpPost, responseHandler);
				try {
					// The reply must be a JSON object with a numeric "id". That id becomes both
					// the task status and the closed order's server id: a reply of {"id":57} gives
					// onPostExecute 57, which clears "offer_scheduled" and cancels the retry
					// alarm. A reply without a usable id leaves the status at -2.
					JSONObject obj = new JSONObject(response);
					status = obj.getInt("id");
					DatabaseHelper
					.getInstance(OfferUploaderService.this)
					.updateOrdersId(
							sp.getInt("current_offer", 1) - 1,
							obj.getLong("id"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Any network, protocol or JSON failure above is only logged and reaches here with
			// status -2, so onPostExecute keeps the order scheduled.
			return status;
		}
	}

}
