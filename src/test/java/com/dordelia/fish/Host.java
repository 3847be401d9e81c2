package com.dordelia.fish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.GridView;

import com.dordelia.R;
import android.support.v4.app.FragmentActivity;

import com.dordelia.fish.db.DataDatabaseHelper;
import com.dordelia.fish.db.DatabaseHelper;
import com.dordelia.fish.db.UserDatabaseHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.galtelor.yml.bean.Category;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import shopserver.ShopServer;

/**
 * The host's part for the tests and the start example: network, services and activity starts
 * that the app asks for, and the loopers. The app's own code does the rest.
 */
class Host {

	static ShopServer server;

	/** A fresh process: no app singletons, the network on, the shop server serving the bundled catalogue. */
	static void start(File catalogue) throws Exception {
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, DataDatabaseHelper.class, UserDatabaseHelper.class }) {
			Field f = c.getDeclaredField("sInstance");
			f.setAccessible(true);
			f.set(null, null);
		}
		FavoriteFragment.map.clear();
		connect(true);
		server = new ShopServer(catalogue, new File("stubs/pictures")).start();
	}

	static void start() throws Exception {
		start(new File("src/main/assets/node.db"));
	}

	/** Restarts the shop server on a copy of the catalogue changed by the statements. */
	static void serveChangedCatalogue(String... statements) throws Exception {
		stop();
		File changed = new File(app().getCacheDir(), "node.db");
		Files.copy(new File("src/main/assets/node.db").toPath(), changed.toPath(), StandardCopyOption.REPLACE_EXISTING);
		SQLiteDatabase db = SQLiteDatabase.openDatabase(changed.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		for (String statement : statements)
			db.execSQL(statement);
		db.close();
		server = new ShopServer(changed, new File("stubs/pictures")).start();
	}

	static void stop() {
		server.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void connect(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Idles the main looper while background tasks run, until the condition holds (10 s at most). */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out");
	}

	/** Lets background work settle: idles for a short while. */
	static void settle() throws Exception {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Runs the next service start the app asked for; null when there is none. */
	@SuppressWarnings("unchecked")
	static Service runNextService() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedService();
		if (intent == null)
			return null;
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** Starts the next activity the app asked for, as the system would; null when there is none. */
	@SuppressWarnings("unchecked")
	static Activity startNextActivity() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || intent.getComponent() == null)
			return null;
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The launcher's start of TabActivity. */
	static TabActivity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), TabActivity.class);
		return Robolectric.buildActivity(TabActivity.class, intent).setup().get();
	}

	/** Lays the view out on a 480x800 screen, so that lists and grids make their rows. */
	static <V extends View> V layout(V view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/** The offer grid of the category page with that id, laid out. */
	static GridView categoryGrid(FragmentActivity activity, long categoryId) throws Exception {
		settle();
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DemoObjectFragment && f.getView() != null && f.getArguments() != null
					&& ((Category) f.getArguments().getSerializable("data")).getId() == categoryId) {
				return layout((GridView) f.getView().findViewById(R.id.category));
			}
		}
		return null;
	}

	/** The dialog fragment under the tag, shown. */
	static AlertDialog dialog(FragmentActivity activity, String tag) throws Exception {
		settle();
		DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return fragment == null ? null : (AlertDialog) fragment.getDialog();
	}

	static CharSequence title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle();
	}

	/** Clicks a dialog button as the user does. */
	static void click(AlertDialog dialog, int which) throws Exception {
		dialog.getButton(which).performClick();
		settle();
	}

	/** The options menu the activity creates, as the window asks for it. */
	static Menu optionsMenu(Activity activity) throws Exception {
		// The platform's own menu, as the window builds it.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class).newInstance(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Clicks an options menu item (or the action bar's home) as the user does. */
	static void menu(Activity activity, int id) throws Exception {
		MenuItem item = id == android.R.id.home ? new RoboMenuItem(id) : optionsMenu(activity).findItem(id);
		activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle();
	}

	/** First run: launch, run the import the app starts, and follow its restart into the catalogue. */
	static TabActivity firstRun() throws Exception {
		final TabActivity first = launch();
		runNextService();
		until(() -> first.isFinishing());
		TabActivity catalogue = (TabActivity) startNextActivity();
		settle();
		return catalogue;
	}
}
