/*
 * Main tabbed screen of the catalog. onCreate reads default shared preference flags to decide
 * between two paths: a ViewPager of fixed pages followed by one page per row of the Category
 * table, or a cover-flow preview while DatabaseUpdaterService fills the database. The updater's
 * broadcasts report progress and, on "dataloader", restart the activity so the pager gets built. A
 * gesture detector fed from dispatchTouchEvent wraps swipes past either end of the pager. Intent
 * extras move to a page or offer a catalog update: "navigate" is a category id in onNewIntent and
 * a page index in activity results, and "version" triggers the update offer. On creation the app
 * also registers with GCM once per app version and reports the ID over HTTP from a background
 * thread.
 */
package com.dordelia.fish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.SearchView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DataDatabaseHelper;
import com.dordelia.fish.db.DatabaseHelper;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.galtelor.yml.bean.Catalog;
import org.galtelor.yml.bean.Category;

import pl.polidea.coverflow.CoverFlow;
import pl.polidea.coverflow.ResourceImageAdapter;

public class TabActivity extends SherlockFragmentActivity{
	private TabHost mTabHost;
	private ViewPager mViewPager;
	/**
	 * Category pages, one per Category row; built once in onCreate and also used by setCategory to
	 * find a category's page.
	 */
	private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;

	private GestureDetectorCompat mGestureDetector;
	/**
	 * Adapter set on the pager, holding the fixed pages and then the category pages in the order
	 * added in onCreate; its count bounds the wrap-around swipe.
	 */
	private ArrayFragmentAdapter mArrayFragmentAdapter;
	/**
	 * Pager index of the home page; the home menu button switches to it from the catalog page.
	 */
	public static final int CAT_SEARCH = 0;
	/**
	 * Pager index of the catalog page.
	 */
	public static final int CAT_CATALOG = 1;
	/**
	 * Fixed-page count used by getCatCount when the pager's tag is not "normal".
	 */
	public static final int SYSTEM_CAT_COUNT = 3;
	public static final boolean isHideSpecial=true;
	private CustomCategories mCustomCategories;
	private BroadcastReceiver mProgressReceiver;
	private BroadcastReceiver mDataLoadedReceiver;
	private BroadcastReceiver netReceiver;
	/**
	 * Set once the no-network dialog has been shown, so onResume shows it at most once per
	 * activity instance; onCreate resets it.
	 */
	private boolean mNetworkChecked = false;
	/**
	 * Written on the background thread in registerInBackground and read by
	 * sendRegistrationIdToBackend to build the request.
	 */
	private String regid;
	/**
	 * GCM sender ID (the project number from the API Console).
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * SearchActivity and MyPagesActivity are both started with request 0 and may return a pager
	 * index in "navigate"; a result without that extra moves to page 0, and a null data intent
	 * leaves the page unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(data!=null){
			int navigate = data.getIntExtra("navigate",0);
			mViewPager.setCurrentItem(navigate);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The wrap-around swipe detector sees every touch while the pager exists.
		if (mViewPager != null)
			mGestureDetector.onTouchEvent(ev);
		// The detector's return value is dropped, so every touch still goes through normal
		// dispatch to the pager as well.
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Report a screen view to analytics.
		GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0").send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Back closes at once when launched with "caller" 1; otherwise it first returns to page 0, and
	 * only on page 0 asks for confirmation before finishing.
	 */
	@Override
	public void onBackPressed() {
		if (getIntent().getIntExtra("caller", -1) == 1) {
			finish();
		} else if (mViewPager != null && mViewPager.getCurrentItem() != 0) {
			mViewPager.setCurrentItem(0);
		} else {
			// Only the dialog's positive action finishes the activity.
			OrderConfirmFragment dialog = new OrderConfirmFragment(0L) {
				protected void doPositive() {
					TabActivity.this.finish();
				};
			};
			dialog.setTitle(getString(R.string.dialog_close));
			dialog.show(getSupportFragmentManager(), "kuku");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabs);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);


		mNetworkChecked = false;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		// On the first launch "db_completed" and "empty" are removed, so both read as their
		// default true below and the initial load path is taken.
		if (sp.getBoolean("new", true)) {
			SharedPreferences.Editor edit = sp.edit();
			edit.remove("db_completed");
			edit.remove("empty");
			edit.putBoolean("new", false);
			edit.commit();
		}
		// Three outcomes: "db_completed" false sets up nothing and leaves the pager and gesture
		// detector null; "empty" true starts the initial load and shows the cover-flow preview;
		// otherwise the pager is built over the Category table.
		if (sp.getBoolean("db_completed", true)) {
			if (!sp.getBoolean("empty", true)) {
				if (mDemoCollectionPagerAdapter == null) {
					// Cursor over every Category row, kept open as the adapter's data; the empty
					// projection means each category fragment receives only the serialized
					// Category under "data".
					Cursor cur=getContentResolver().query(
							Uri.parse(DaggerContentProvider.URI_BASE
									+ Category.class.getSimpleName()), null,
									null, null, null);
					mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(
							getSupportFragmentManager(), new String[]{}, cur);


				}
				// Fixed pages are added before the category pages, which is why setCategory and
				// onNewIntent offset a category's row by the fixed-page count.
				mArrayFragmentAdapter = new ArrayFragmentAdapter(
						this);
				mCustomCategories = new CustomCategories();

				mArrayFragmentAdapter
				.add(mCustomCategories);
				mArrayFragmentAdapter
				.add(mDemoCollectionPagerAdapter);

				mViewPager = (ViewPager) findViewById(R.id.pager);
				mViewPager.setAdapter(mArrayFragmentAdapter);

				sp = PreferenceManager
						.getDefaultSharedPreferences(this);
				if (sp.getBoolean("first", true)) {
					DialogFragment f = new DialogFragment() {
						public Dialog onCreateDialog(Bundle savedInstanceState) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									TabActivity.this);
							builder.setMessage(
									"Для комфортного просмотра каталога требуется скачать архив фотографий.")
									.setTitle("Отсутствуют изображения")
									.setCancelable(true)
									.setPositiveButton("Скачать",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {

											Intent intent = new Intent(TabActivity.this,
													DatabaseUpdaterService.class);
											intent.putExtra("update_version", -1);
											startService(intent);
										}
									})
									.setNegativeButton("Скрыть",
											new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
												int id) {
											dialog.dismiss();
										}
									});
							return builder.create();
						}
					};
				}

				if (sp.getBoolean("empty", true)) {
					Intent intent = new Intent(this,
							DatabaseUpdaterService.class);
					intent.putExtra("update_version", 44);
					startService(intent);
					FragmentManager fm = getSupportFragmentManager();

					DialogFragment f = new DialogFragment() {
						public Dialog onCreateDialog(Bundle savedInstanceState) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									TabActivity.this);
							builder.setMessage(
									"Обновляется база данных. Может занять до нескольких минут...")
									.setTitle("Обновление...")
									.setCancelable(false);
							return builder.create();
						}
					};
					f.show(fm, "1");
				} else {
					// Database is ready: hide the progress text and the preview and reveal the
					// pager.
					TextView tv = (TextView) findViewById(R.id.text);
					tv.setVisibility(View.GONE);
					CoverFlow cv=(CoverFlow) findViewById(R.id.preview);
					cv.setVisibility(View.GONE);
					View view=findViewById(R.id.pager);
					view.setVisibility(View.VISIBLE);
				}
			}
			else{
				// Starts the initial data load; progress text is updated by the "datacomplete"
				// receiver registered in onResume.
				Intent intent = new Intent(this,
						DatabaseUpdaterService.class);
				intent.putExtra("data", "initial");
				startService(intent);
				final CoverFlow cv=(CoverFlow) findViewById(R.id.preview);
				ResourceImageAdapter resourceImageAdapter = new ResourceImageAdapter(this);
				resourceImageAdapter.setResources(new int[] {
						R.drawable.preview,
				});

				// set the animation duration
				cv.setAnimationDuration(500);

				// The image width depends on the CoverFlow's own width,
				// so it is set once the layout is done.
				ViewTreeObserver viewTreeObserver = cv.getViewTreeObserver();
				viewTreeObserver
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressWarnings("deprecation")
					public void onGlobalLayout() {
						cv.setImageWidth(cv.getWidth() / 2);
					}
				});
				// set the adapter as usual
				cv.setAdapter(resourceImageAdapter);
			}
			// Scrolling past the first or last page jumps to the other end
			mGestureDetector = new GestureDetectorCompat(this,
					new GestureDetector.OnGestureListener() {
				// Distance of the scroll event that caused the last jump; a later event whose
				// distance is exactly its negation is ignored, e.g. a jump at distanceX -12 stores
				// -12, so an event with distanceX 12 does nothing.
				public float last = 0;
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public void onShowPress(MotionEvent e) {

				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					boolean res = false;
					if(last!=-distanceX){
						// distanceX is the previous minus the current position, so a negative
						// value is a drag to the right: on the first page that jumps to the last,
						// and a leftward drag on the last page jumps to the first, both without
						// animation.
						if (mViewPager.getCurrentItem() == 0 && distanceX < 0) {
							mViewPager.setCurrentItem(mArrayFragmentAdapter
									.getCount() - 1, false);
							last=distanceX;
							res=true;
						} else if (mViewPager.getCurrentItem() == mArrayFragmentAdapter
								.getCount() - 1 && distanceX > 0) {
							mViewPager.setCurrentItem(0, false);
							last=distanceX;
							res=true;
						}
					}
					return res;
				}

				@Override
				public void onLongPress(MotionEvent e) {

				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float velocityX, float velocityY) {
					return false;
				}
			});
			// Registers with GCM only when no ID is stored for the current app version; the check
			// repeats on each onCreate that reaches this point.
			if (checkPlayServices()) {
				gcm = GoogleCloudMessaging.getInstance(this);
				regid = getRegistrationId(this);

				if (regid==null || regid.length() == 0) {
					Log.i(TAG, "Registing");
					registerInBackground();
				}
			} else {
				Log.i(TAG, "No valid Google Play Services APK found.");
			}

		}
		// Extras of the launch intent go through the same handling as intents delivered later.
		onNewIntent(getIntent());
	}

	/**
	 * Tag used on log messages.
	 */
	private static final String TAG = "GCM";

	private GoogleCloudMessaging gcm;


	/**
	 * True only when Play Services report SUCCESS; a NoClassDefFoundError from a missing library
	 * class is caught and also yields false.
	 */
	private boolean checkPlayServices() {
		boolean res = false;
		try {
			int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Log.i(TAG, "This device is not supported.");
				}
			} else {
				res = true;
			}
		} catch (NoClassDefFoundError e) {
			e.printStackTrace();
		}
		return res;
	}
	private static final String PROPERTY_APP_VERSION_KEY = "appVersion";

	/**
	 * @return Application's version code from the {@code PackageManager}.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	/**
	 * @return Application's {@code SharedPreferences} holding the GCM registration.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// Uses a private preferences file named after this class, opened on the activity itself
		// whatever context is passed in.
		return getSharedPreferences(TabActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	public static final String PROPERTY_REG_ID_KEY = "registration_id";
	/**
	 * Stores the registration ID and the app versionCode.
	 *
	 * @param context application's context.
	 * @param regId registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		// Saving the version code next to the ID lets getRegistrationId discard the ID after an
		// upgrade.
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID_KEY, regId);
		editor.putInt(PROPERTY_APP_VERSION_KEY, appVersion);
		editor.commit();
	}
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is null, the app needs to register.
	 *
	 * @return registration ID, or null if there is no existing
	 *         registration ID.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID_KEY, "");
		if (registrationId == null || registrationId.length() == 0) {
			Log.i(TAG, "Registration not found.");
			return null;
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION_KEY,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return null;
		}
		return registrationId;
	}
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		// doInBackground runs off the main thread; its message, either the new ID or the
		// IOException text, goes to onPostExecute on the main thread and is shown as a toast.
		new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				Log.d(TAG, "async");
				String msg = "";
				try {
					Log.d(TAG, msg);
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(TabActivity.this);
					}
					// register blocks until GCM answers or throws IOException; on failure nothing
					// is stored, so the next onCreate tries again.
					regid = gcm.register(SENDER_ID);
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the server so it can
					// send messages to this device.
					sendRegistrationIdToBackend();

					Log.d(TAG, "Device registered");
					// Persist the regID - no need to register again.
					storeRegistrationId(TabActivity.this, regid);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}
				return msg;
			}

			protected void onPostExecute(String msg) {
				Toast.makeText(TabActivity.this, msg + "\n", Toast.LENGTH_SHORT).show();
			}
		}.execute();
	}

	/**
	 * Sends the registration ID to the server over HTTP.
	 */
	private void sendRegistrationIdToBackend() {
		// Runs on the AsyncTask worker thread. A regid that makes URI.create fail is logged and
		// the send skipped, and any request error is logged and the request aborted, never
		// rethrown, so the caller stores the ID either way. The response is not read.
		URI url=null;
		try{
			url=URI.create("http://registry.example:9080/DaggerServer2/register?regId="+regid);
		}catch (Exception ex) {
			Log.e(TAG,"can't load: bad url",ex);
			return;
		}
		Log.d(TAG,"sending reg to "+url.getHost());
		// Create an HTTP client
		AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
		HttpGet getRequest = new HttpGet(url);

		try {
			client.execute(getRequest);
			Log.d(TAG,"registred!");
		} catch (Exception e) {
			// Make sure the request is cancelled
			getRequest.abort();
			e.printStackTrace();
		} finally {
			// Closes the client after the request, whether it succeeded or failed.
			if (client != null) {
				client.close();
			}
		}

	}
	private void search(String q, DatabaseHelper openHelper) {
		System.err.println("q:" + q);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Receivers are created and registered on each resume and unregistered in onPause, so they
		// only act while this activity is in the foreground.
		IntentFilter filter = new IntentFilter();
		filter.addAction("datacomplete");
		mProgressReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// "images" false means database rows are being loaded, true means images are being
				// unpacked; the "count" extra is appended to the label.
				if (!intent.getBooleanExtra("images", false)) {
					TextView tv = (TextView) findViewById(R.id.text);
					tv.setText("Инициализация базы данных:"
							+ intent.getStringExtra("count"));
				} else {
					TextView tv = (TextView) findViewById(R.id.text);
					tv.setText("Распаковка изображений:"
							+ intent.getStringExtra("count"));
				}

			}

		};
		registerReceiver(mProgressReceiver, filter);
		mDataLoadedReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Restarting reruns onCreate, which rereads the preference flags and can then
				// build the pager.
				startActivity(new Intent(TabActivity.this, TabActivity.class));
				finish();
			}
		};
		filter = new IntentFilter("dataloader");
		registerReceiver(mDataLoadedReceiver, filter);
		ConnectivityManager connectivityManager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		// Shows the no-network dialog only when offline, when the "first" preference is false, and
		// when this instance has not shown it yet.
		if ((activeNetInfo == null || !activeNetInfo.isConnected())
				&& !PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("first", true) && !mNetworkChecked) {
			FragmentManager fm = getSupportFragmentManager();

			DialogFragment f = new DialogFragment() {
				public Dialog onCreateDialog(Bundle savedInstanceState) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							TabActivity.this);
					builder.setMessage(getString(R.string.network_failed_message))
					.setTitle(getString(R.string.no_network_dialog_title)).setCancelable(false)
					.setPositiveButton(getString(R.string.no_net_dialog_settings),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							Intent i = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
							startActivity(i);
						}
					}).setNegativeButton(getString(R.string.dialog_cancel),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int id) {
							// Dismisses the dialog fragment itself, not only its dialog.
							dismiss();
						}
					});
					return builder.create();
				}
			};
			f.show(fm, "1");
			mNetworkChecked = true;
		}
	}

	@Override
	protected void onPause() {
		// Each dialog fragment is dismissed before pausing, so none stays in the fragment manager
		// to be restored.
		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fragments = fm.getFragments();
		if (fragments != null) {
			for (Fragment fr : fragments) {
				if (fr instanceof DialogFragment) {
					((DialogFragment) fr).dismiss();
				}
			}
		}
		// Must pair with the registration in onResume, which creates fresh receivers on the next
		// resume.
		unregisterReceiver(mProgressReceiver);
		unregisterReceiver(mDataLoadedReceiver);
		super.onPause();
	}

	private Catalog mCatalog;

	/**
	 * Page index is the category's cursor row plus the fixed-page count; e.g. with 4 fixed pages a
	 * category in row 2 opens page 6, and an unknown id gives -1, landing on the last fixed page.
	 */
	public void setCategory(long catId) {
		mViewPager.setCurrentItem((int) mDemoCollectionPagerAdapter
				.getCatPosition(catId)+mCustomCategories.getCount());
	}

	/**
	 * Path under external storage used as a prefix; it ends with a slash so file names can be
	 * appended.
	 */
	public static String getPrefix() {
		return Environment.getExternalStorageDirectory().toString()
				+ "/Dordelia/russian_bulat/";
	}

	public static final String EXTRA_MESSAGE = "message";

	/**
	 * Category pages over the Category cursor, each one a DemoObjectFragment.
	 */
	public class DemoCollectionPagerAdapter extends
	CursorPagerAdapter<DemoObjectFragment> {

		public DemoCollectionPagerAdapter(FragmentManager fm,
				String[] projection, Cursor cursor) {
			super(fm, DemoObjectFragment.class, projection, cursor);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}
		@Override
		public void finishUpdate(ViewGroup container) {
			// After each pager update, every page position is passed through getItem and the
			// fragment returned is told its data changed.
			super.finishUpdate(container);
			for(int i=0;i<getCount();i++){
				DemoObjectFragment item = (DemoObjectFragment) getItem(i);
				item.notifyDataSetChanged();
			}
		}

		/**
		 * Linear scan from the first row comparing the "_id" column to catId; returns the row
		 * position, or -1 for a null or empty cursor or no match, and leaves the cursor moved.
		 */
		public int getCatPosition(long catId){
			Cursor cursor = getCursor();
			if (cursor != null ) {
				if( cursor.moveToFirst()){
					do{
						if(cursor.getInt(cursor.getColumnIndex("_id"))==catId){
							return cursor.getPosition();
						}
					}while (cursor.moveToNext());
				}

			}
			return -1;
		}

		@Override
		public int getItemPosition(Object object) {
			// A fragment with flag set reports POSITION_NONE, so notifyDataSetChanged makes the
			// pager drop and rebuild that page; other fragments keep the superclass answer.
			if(object instanceof DemoObjectFragment){
				DemoObjectFragment demo = (DemoObjectFragment) object;
				if(demo.flag){

					return POSITION_NONE;

				}
			}
			return super.getItemPosition(object);
		}


		@Override
		public CharSequence getPageTitle(int position) {
			// The title is the "name" column of the row at this position.
			Cursor cursor = getCursor();
			cursor.moveToPosition(position);
			return cursor.getString(cursor.getColumnIndex("name"));
		}

	}

	/**
	 * State-saving pager adapter that creates a fragment of the given class for a cursor row on
	 * demand.
	 */
	public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {
		private final Class<F> fragmentClass;
		private final String[] projection;
		private Cursor cursor;

		public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass,
				String[] projection, Cursor cursor) {
			super(fm);
			this.fragmentClass = fragmentClass;
			this.projection = projection;
			this.cursor = cursor;
		}

		@Override
		public Fragment getItem(int position) {
			// No cursor means no pages; getCount is 0 in that case.
			if (cursor == null)
				return null;
			cursor.moveToPosition(position);
			Fragment frag;
			try {
				// The fragment class needs a public no-argument constructor; any reflection
				// failure is rethrown unchecked.
				frag = fragmentClass.newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			Bundle args = new Bundle();
			// Copies the projection columns by index as strings, then adds the whole Category
			// built from the current row under "data".
			for (int i = 0; i < projection.length; i++) {
				args.putString(projection[i], cursor.getString(i));
			}
			Category offers = DataDatabaseHelper.fetchCategory(cursor);
			args.putSerializable("data", offers);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public int getCount() {
			if (cursor == null)
				return 0;
			return cursor.getCount();
		}

		/**
		 * Replacing the cursor refreshes the pager; passing the same cursor does nothing, and the
		 * old cursor is not closed here.
		 */
		public void swapCursor(Cursor c) {
			if (cursor == c)
				return;
			cursor = c;
			notifyDataSetChanged();
		}

		public Cursor getCursor() {
			return cursor;
		}
	}

	/**
	 * Input stream whose skip keeps going until n bytes are skipped or the stream ends.
	 */
	static class FlushedInputStream extends FilterInputStream {
		public FlushedInputStream(InputStream inputStream) {
			super(inputStream);
		}

		// Falls back to reading a byte when the underlying stream skips nothing
		@Override
		public long skip(long n) throws IOException {
			long totalBytesSkipped = 0L;
			// When the wrapped stream skips 0 bytes, one byte is read instead; e.g. n 10 with
			// skips of 4 then 0 reads one byte for a total of 5, then skips the remaining 5. End
			// of stream returns the total so far.
			while (totalBytesSkipped < n) {
				long bytesSkipped = in.skip(n - totalBytesSkipped);
				if (bytesSkipped == 0L) {
					int b = read();
					if (b < 0) {
						return totalBytesSkipped;
					}
					bytesSkipped = 1L;
				}
				totalBytesSkipped += bytesSkipped;
			}
			return totalBytesSkipped;
		}
	}

	/**
	 * Adapter for the fixed pages ahead of the category pages; each fragment is created on first
	 * request and reused for later requests at its position.
	 */
	private class CustomCategories extends FragmentStatePagerAdapter {
		private FavoriteFragment favoriteFragment;
		private FavoriteFragment resentsFragment;
		private HomePageFragment homePageFragment;
		private CatalogFragment catalogFragment;

		public CustomCategories() {
			super(getSupportFragmentManager());

		}

		@Override
		public Fragment getItem(int i) {
			Fragment fragment = null;
			// Position 0 is home, 1 the catalog, 2 favorites, 3 recents, a FavoriteFragment with
			// its own path segment and layout.
			if (i == CAT_SEARCH) {
				if(homePageFragment==null){
					homePageFragment = new HomePageFragment();
				}
				fragment=homePageFragment;
			} else if (i == CAT_CATALOG) {
				if(catalogFragment==null){
					catalogFragment = new CatalogFragment();
				}
				fragment = catalogFragment;
			} else if (i == 2) {
				if(favoriteFragment==null)
					favoriteFragment=FavoriteFragment.getInstance(i);
				fragment = favoriteFragment;
			} else if(i==3){
				if(resentsFragment==null){
					resentsFragment=FavoriteFragment.getInstance(i);
					resentsFragment.setLastSegment("/resents");
					resentsFragment.setLayoutId(R.layout.resents);
				}
				fragment = resentsFragment;
			}
			else if(i==4){
				if(resentsFragment==null){
					resentsFragment=FavoriteFragment.getInstance(i);
					resentsFragment.setLastSegment("/22");
					resentsFragment.setLayoutId(R.layout.resents);
				}
				fragment = resentsFragment;
			}

			return fragment;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same positions; any other position has no title.
			return position==0?getString(R.string.home_title):position==1?getString(R.string.title_catalog):
					position==2?getString(R.string.favoriets_title):position==3?getString(R.string.resents_title):position==4?getString(R.string.specila_offers):null;
		}

		@Override
		public int getCount() {
			// The count depends on the pager's tag, so the pager must exist before this is asked.
			return getCatCount();
		}




	}
	@Override
	protected void onNewIntent(Intent intent) {
		// "navigate" is a category id here. It is matched against the "_id" column, and the page is
		// offset by the fixed-page count.
		long catId=intent.getLongExtra("navigate",-1);
		if(catId!=-1){
			// Walks every category in provider order, counting rows; a matching row moves the
			// pager to that row plus the fixed-page count, and the cursor is closed afterwards.
			Cursor cursor=getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE
					+ Category.class.getSimpleName()), null, null,
					null,null);
			if(cursor!=null){
				if(cursor.moveToFirst()){
					int i=0;
					do{

						if(cursor.getLong(cursor.getColumnIndex("_id"))==catId){
							((ViewPager)findViewById(R.id.pager)).setCurrentItem(i+getCatCount());
						}
						i++;
					}while(cursor.moveToNext());

				}
				cursor.close();

			}
		}
		int newVersion = intent.getIntExtra("version",-1);
		// The update dialog appears only when the "version" extra exceeds the stored "version"
		// preference; with none stored (-1) any version of 0 or more qualifies, e.g. stored 3 with
		// extra 5 shows it and extra 3 does not.
		if(newVersion!=-1){
			int ver = PreferenceManager.getDefaultSharedPreferences(this).getInt("version",-1);
			if(newVersion>ver){
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				// An earlier fragment tagged "dialog" is removed in the same transaction, so only
				// one update prompt is shown.
				Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				// Create and show the dialog.
				SherlockDialogFragment newFragment = new SherlockDialogFragment() {
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						return new AlertDialog.Builder(getActivity())
						.setTitle(
								R.string.update_catalog)
								.setPositiveButton(
										getActivity().getString(
												R.string.dialog_pos),
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int which) {
														Intent intent = new Intent(
																TabActivity.this,
																DatabaseUpdaterService.class);
														// Sends the same "initial" load request that
														// onCreate sends for an empty database.
														intent.putExtra("data", "initial");
														startService(intent);
														dismiss();
													}
												})
												.setNegativeButton(
														getActivity().getString(
																R.string.dialog_neg),
																new DialogInterface.OnClickListener() {
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		dismiss();
																	}
																}).create();
					}

				};
				newFragment.show(ft, "dialog");
			}
		}
		// Refreshes the pager's pages; the adapter is null unless onCreate built the pager.
		if(mArrayFragmentAdapter!=null)
			mArrayFragmentAdapter.notifyDataSetChanged();
		super.onNewIntent(intent);
	}
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.tabs, menu);
		// The first menu item must carry a SearchView as its action view.
		SearchView sv = (SearchView) menu.getItem(0).getActionView();
		sv.setQueryHint("Введите название ножа.");
		SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

			public boolean onQueryTextChange(String newText) {
				return false;
			}

			// Submitting a query starts SearchActivity for a result, whose "navigate" extra is
			// read in onActivityResult.
			public boolean onQueryTextSubmit(String query) {

				Intent intent = new Intent(getApplicationContext(),
						SearchActivity.class);
				intent.setAction(Intent.ACTION_SEARCH);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("query", query);
				startActivityForResult(intent, 0);

				return true;

			}

		};
		sv.setOnQueryTextListener(queryTextListener);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu actions only run once the pager exists; the superclass then handles the item as
		// well.
		if(mViewPager!=null){
			if (item.getItemId() == R.id.action_settings) {
				Intent intent = new Intent(this,
						DatabaseUpdaterService.class);
				// The same update request that UpdateClickListener sends.
				intent.putExtra("data", "update");
				startService(intent);
			}else
				if (item.getItemId() == R.id.action_catalog) {

					mViewPager.setCurrentItem(CAT_CATALOG, true);
				}else
					if (item.getItemId() == R.id.offer) {
						startActivity(new Intent(TabActivity.this,
								OrderActivity.class));
					}else
						if (item.getItemId() == R.id.info) {
							startActivity(new Intent(TabActivity.this,
									AboutActivity.class));
						}
						else
							if (item.getItemId() == R.id.action_favoriets) {
								mViewPager.setCurrentItem(2);
							}
							else
								if (item.getItemId() == R.id.settings) {
									startActivity(new Intent(TabActivity.this,
											PreferencesActivity.class));
								}
								else
									if (item.getItemId() == R.id.orders) {
										startActivity(new Intent(TabActivity.this,
												OrdersActivity.class));
									}
									else
										if (item.getItemId() == R.id.papers) {
											startActivityForResult(new Intent(TabActivity.this,
													MyPagesActivity.class), 0);
										}
										else
											if (item.getItemId() == android.R.id.home) {
												if(mViewPager==null)
													return false;
												// Home toggles: from the catalog page it goes to the
												// home page, and from any other page to the catalog.
												if(mViewPager.getCurrentItem()==CAT_CATALOG)
													mViewPager.setCurrentItem(CAT_SEARCH);
												else
													mViewPager.setCurrentItem(CAT_CATALOG);
											}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns 4 when the pager's tag equals "normal", otherwise SYSTEM_CAT_COUNT (3); the pager
	 * and its tag must both be non-null.
	 */
	protected int getCatCount() {
		return mViewPager.getTag().equals("normal") ? 4 : SYSTEM_CAT_COUNT;
	}

}
