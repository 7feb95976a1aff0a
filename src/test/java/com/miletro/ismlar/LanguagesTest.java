/*
 * Drives the language-picking screen under Robolectric and checks what it stores in Preferences,
 * which list or alert it shows, and which screen it opens next. Each test first sets preference
 * keys such as VERSION and CURRENT_LANGUAGE_ID, then launches the activity. It polls with
 * AppHost.waitFor until the list or an alert appears, and then asserts on views and stored keys.
 * Network trouble comes from AppHost.noNetwork or from pointing http.proxyPort at a port that
 * never answers or that nobody listens on. NamesTest reuses the alert helpers defined here.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gartavan.util.Preferences;
import com.miletro.ismlar.activity.LanguagesActivity;
import com.miletro.ismlar.activity.NamesActivity;
import com.miletro.ismlar.db.DB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class LanguagesTest {

	private Context app;
	private Preferences prefs;

	/**
	 * Runs before every test. prefs is built on the application context, and the assertions rely
	 * on it seeing the keys the activity writes, such as VERSION becoming 208 on launch.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
		prefs = new Preferences(app);
	}

	private static ListView listOf(LanguagesActivity activity) {
		return (ListView) activity.findViewById(R.id.listView);
	}

	/**
	 * The latest alert that is not the progress dialog, or null.
	 */
	static AlertDialog alert() {
		// ProgressDialog extends AlertDialog, so the latest alert can be the progress dialog.
		// Returning null for it lets waiters keep polling until an alert with a real message is
		// shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog instanceof ProgressDialog ? null : dialog;
	}

	static AlertDialog waitForAlert() {
		// alert() is read afresh on each call because the latest dialog can change between calls.
		// The wait passes only once a non-progress alert exists and is showing.
		AppHost.waitFor(() -> alert() != null && alert().isShowing());
		return alert();
	}

	static String messageOf(AlertDialog dialog) {
		// Reads the standard android.R.id.message view; a dialog without that view gives a
		// NullPointerException here.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void firstStartWipesOldPreferencesAndShowsTheServersLanguages() {
		prefs.save("VERSION", 150);
		prefs.save("CURRENT_LANGUAGE_ID", 2);
		LanguagesActivity activity = AppHost.launch();
		ListView list = listOf(activity);
		// getCount counts adapter items and getChildCount counts rows already laid out. Both must
		// reach 3 before row views can be read below.
		AppHost.waitFor(() -> list.getCount() == 3 && list.getChildCount() == 3);

		// Launching with VERSION 150 ends with 208 stored. Later tests save that same 208 to skip
		// the first-start path.
		assertEquals(208, prefs.getInt("VERSION"));
		assertEquals("English", list.getItemAtPosition(0).toString());
		assertEquals("O'zbek", list.getItemAtPosition(2).toString());
		// The raw reply listing the languages is kept under LANGUAGES.
		// withoutNetworkTheCachedListIsShown relies on such a cached reply.
		assertTrue(prefs.getString("LANGUAGES").contains("\"names_count\":12"));
		assertEquals("Welcome", ((TextView) activity.findViewById(R.id.welcomeText)).getText().toString());
		// The old choice was wiped, so no language is checked.
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.acceptIcon).getVisibility());
	}

	@Test
	public void theWelcomeTextsCycleOnTheMainThread() throws Exception {
		LanguagesActivity activity = AppHost.launch();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		AppHost.waitFor(() -> pager.getAdapter() != null);
		// The timer ticks after four seconds; the pager moves only when the main thread runs.
		Thread.sleep(4500);
		assertEquals(0, pager.getCurrentItem());

		// Drawing the activity until page 0's welcomeText reads the Russian greeting is expected
		// to let the queued tick take effect.
		AppHost.drawUntil(activity, () -> "Добро пожаловать".equals(DescriptionTest.text(DescriptionTest.page(pager, 0), R.id.welcomeText)));
	}

	@Test
	public void theProgressAndAnAlertOutliveARecreation() throws Exception {
		ActivityController<LanguagesActivity> controller;
		// While this socket is open its port listens, but nothing ever accepts or answers, so
		// requests sent to it during setup and the first recreation are left waiting. Closing the
		// socket at the end of the try block makes that wait end in failure.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			controller = Robolectric.buildActivity(LanguagesActivity.class).setup();
			controller.recreate();
		}
		// The failure alert must appear after the recreation, appear again after a second one, and
		// leave no ProgressDialog showing.
		assertEquals("Network connection failed", messageOf(waitForAlert()));
		controller.recreate();
		assertEquals("Network connection failed", messageOf(waitForAlert()));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
		}
	}

	@Test
	public void fromTheDrawerTheCurrentLanguageIsChecked() {
		prefs.save("VERSION", 208);
		prefs.save("CURRENT_LANGUAGE_ID", 2);
		// IS_START false is what the drawer's Languages item sends (see NamesTest). So with
		// VERSION 208 and a saved language, the screen stays open instead of going on to
		// NamesActivity.
		Intent intent = new Intent(app, LanguagesActivity.class).putExtra("IS_START", false);
		LanguagesActivity activity = Robolectric.buildActivity(LanguagesActivity.class, intent).setup().get();
		ListView list = listOf(activity);
		AppHost.waitFor(() -> list.getChildCount() == 3);

		// CURRENT_LANGUAGE_ID 2 belongs to the second row, index 1, so only that row shows
		// acceptIcon.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.acceptIcon).getVisibility());
		assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.acceptIcon).getVisibility());
	}

	@Test
	public void laterStartWithALanguageGoesStraightToNames() {
		// With the current VERSION and a saved language, launching finishes at once and starts
		// NamesActivity without waiting for the list.
		prefs.save("VERSION", 208);
		prefs.save("CURRENT_LANGUAGE_ID", 1);
		LanguagesActivity activity = AppHost.launch();

		assertTrue(activity.isFinishing());
		assertEquals(NamesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void pickingALanguageStoresItsNamesIndexAndWordsThenOpensNames() {
		LanguagesActivity activity = AppHost.launch();
		ListView list = listOf(activity);
		AppHost.waitFor(() -> list.getChildCount() == 3);
		// Row 1 is the language with id 2 and code ru. LOADED_ru is only set once its download is
		// stored, so waiting on it keeps the checks after the download.
		shadowOf(list).performItemClick(1);
		AppHost.waitFor(() -> prefs.getBoolean("LOADED_ru"));

		assertEquals("ru.db", prefs.getString("DB_NAME"));
		assertEquals(2, prefs.getInt("CURRENT_LANGUAGE_ID"));
		assertTrue(activity.isFinishing());
		assertEquals(NamesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// A second handle on ru.db reads back what the download wrote: 12 names, the words, an
		// index for gender 1, and names of both genders.
		DB db = new DB(app, "ru.db");
		Cursor names = db.getNames(0);
		assertEquals(12, names.getCount());
		names.close();
		assertEquals("Языки", db.getWords().get("languages"));
		assertNotNull(db.getIndexer(1));
		assertTrue(db.hasBothGenderNames());
	}

	@Test
	public void aFailedDownloadFallsBackToNamesLoadedEarlier() {
		LanguagesActivity activity = AppHost.launch();
		ListView list = listOf(activity);
		AppHost.waitFor(() -> list.getChildCount() == 3);
		// LOADED_uz is set by hand after the list shows and before the click. The failed download
		// therefore finds row 2's names marked as loaded and uses uz.db without an alert.
		prefs.save("LOADED_uz", true);
		AppHost.noNetwork();
		shadowOf(list).performItemClick(2);
		AppHost.waitFor(activity::isFinishing);

		assertEquals("uz.db", prefs.getString("DB_NAME"));
		assertNull(alert());
	}

	@Test
	public void aFailedDownloadWithNothingLoadedAlerts() {
		LanguagesActivity activity = AppHost.launch();
		ListView list = listOf(activity);
		AppHost.waitFor(() -> list.getChildCount() == 3);
		// Same as the previous test but without LOADED_uz, so the failure can only end in the
		// alert.
		AppHost.noNetwork();
		shadowOf(list).performItemClick(2);

		// The words are already the picked language's.
		assertEquals("Internet aloqasi yo'q, tarmoq sozlamalarini tekshiring", messageOf(waitForAlert()));
		assertFalse(activity.isFinishing());
		// The choice is undone, so the next start lists the languages again.
		assertEquals(-1, prefs.getInt("CURRENT_LANGUAGE_ID"));
		// -1 is what getInt gives for a missing key (see LibraryTest). DB_NAME is likewise removed
		// rather than left pointing at uz.db.
		assertNull(prefs.getString("DB_NAME"));
	}

	@Test
	public void withoutNetworkTheCachedListIsShown() {
		prefs.save("VERSION", 208);
		// VERSION 208 keeps this cached LANGUAGES reply from being wiped as a first start. Its one
		// language is then listed with the network off, and no alert is shown.
		prefs.save("LANGUAGES", "{\"status\":\"ok\",\"data\":[{\"id\":7,\"title\":\"Cached\",\"code\":\"ca\"}]}");
		AppHost.noNetwork();
		ListView list = listOf(AppHost.launch());
		AppHost.waitFor(() -> list.getCount() == 1);

		assertEquals("Cached", list.getItemAtPosition(0).toString());
		assertNull(alert());
	}

	@Test
	public void withoutNetworkOrCacheSettingsOpensWirelessSettings() {
		// With no network and no cached LANGUAGES, the alert's negative button must start the
		// system wireless settings screen.
		AppHost.noNetwork();
		LanguagesActivity activity = AppHost.launch();
		AlertDialog alert = waitForAlert();
		assertEquals("No internet connection, please check network settings", messageOf(alert));

		alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.waitFor(() -> true);
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void anyOtherFailureSaysTheConnectionFailed() throws Exception {
		int closedPort;
		// Binding port 0 picks a free port, and the try block closes the socket again. Nothing
		// then listens on closedPort, so a connection to it is refused rather than left hanging,
		// and the app shows its general failure message.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		System.setProperty("http.proxyPort", String.valueOf(closedPort));
		AppHost.launch();

		assertEquals("Network connection failed", messageOf(waitForAlert()));
	}
}
