/*
 * Drives the app in tests as a device would. It starts the test names server once per JVM and
 * polls the main looper until a condition holds. It also starts the activities the app asked for
 * by intent. Tests call startServer first, then launch or openNames, and follow each tap with
 * startNext to bring up the requested screen.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.gartavan.util.GlobalData;
import com.miletro.ismlar.activity.LanguagesActivity;
import com.miletro.ismlar.activity.NamesActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.NamesApiServer;

/**
 * The host's part: the stand-in API server, the main looper's turns, and the activities Android
 * would start from the intents the app sends.
 */
public final class AppHost {

	/**
	 * The file the test server writes received reports to.
	 */
	public static final Path REPORTS = Paths.get("target/reports.txt");

	private static NamesApiServer server;

	private AppHost() {
	}

	/**
	 * Starts the stand-in server once and points HTTP at it; the theme kept in GlobalData is
	 * dropped, as it is when the process starts anew.
	 */
	public static synchronized void startServer() throws IOException {
		// -1 is what GlobalData.getInt returns for a missing key, so the theme reads as never
		// chosen.
		GlobalData.getInstance().putInt("THEME", -1);
		if (server == null) {
			server = NamesApiServer.start(Paths.get("stubs/server/names-api-data.json"), REPORTS);
		}
		server.useAsProxy();
	}

	/**
	 * Lets the main looper run, its clock moving on, until the condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The 15-second deadline is wall-clock time. Each turn moves the looper's clock on by 50
		// ms, running whatever is due, such as the results ConnectionManager posts.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				// The short real sleep gives background threads, such as request threads, time to
				// finish between turns.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One more turn runs whatever became due as the condition turned true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/**
	 * Draws frames, as the screen would, until the condition holds: the drawer moves only then.
	 */
	public static void drawUntil(Activity activity, BooleanSupplier condition) {
		View decor = activity.getWindow().getDecorView();
		Bitmap frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		waitFor(() -> {
			decor.draw(new Canvas(frame));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Starts the activity of the manifest's launcher intent.
	 */
	public static LanguagesActivity launch() {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The activity class is fixed as LanguagesActivity, while the intent comes from the
		// manifest's launcher entry.
		return Robolectric.buildActivity(LanguagesActivity.class, launch).setup().get();
	}

	/**
	 * Takes the device's network away.
	 */
	public static void noNetwork() {
		Context app = RuntimeEnvironment.getApplication();
		// With no active network info, ConnectionManager.load reports NoConnectionException
		// without making a request.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * Starts the app from its launcher, picks the language at the given row of the list and opens
	 * the names screen that the pick starts, its tabs filled.
	 */
	public static ActivityController<NamesActivity> openNames(int language) {
		LanguagesActivity languages = launch();
		final ListView list = (ListView) languages.findViewById(R.id.listView);
		// The row must be laid out as a child before performItemClick can tap it.
		waitFor(() -> list.getChildCount() > language);
		shadowOf(list).performItemClick(language);
		// Waiting for this screen to finish makes sure the pick has been handled before the
		// started intent is read.
		waitFor(languages::isFinishing);
		ActivityController<NamesActivity> controller = startNext(NamesActivity.class);
		NamesActivity names = controller.get();
		final View indicator = names.findViewById(R.id.pagerIndicator);
		// The names screen counts as ready once its tab indicator shows and the first tab's
		// fragment has a view.
		waitFor(() -> indicator.getVisibility() == View.VISIBLE && tab(names, 0).getView() != null);
		return controller;
	}

	public static Fragment tab(NamesActivity names, int position) {
		ViewPager pager = (ViewPager) names.findViewById(R.id.pager);
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
	}

	/**
	 * Starts what the app asked for last, as Android would, and returns it resumed.
	 */
	public static <T extends Activity> ActivityController<T> startNext(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		// The assertion message is the class that was actually started, so a wrong screen shows up
		// by name.
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup();
	}
}
