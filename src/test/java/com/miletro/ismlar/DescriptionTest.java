/*
 * Walks the description, favourites, random and about screens as a user would, against the test
 * server and the en.db database. Each test resets the theme and usually opens the names screen,
 * taps a row, then checks page text, titles, started intents and stored data. On the description
 * screen, menu item 1 moves back, 2 moves on, 3 toggles the favourite and 4 shares. On the random
 * screen, 1 refreshes, 2 favourites and 3 shares.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.miletro.ismlar.activity.AboutActivity;
import com.miletro.ismlar.activity.BaseActivity;
import com.miletro.ismlar.activity.DescriptionActivity;
import com.miletro.ismlar.activity.FavouriteActivity;
import com.miletro.ismlar.activity.NamesActivity;
import com.miletro.ismlar.activity.RandomActivity;
import com.miletro.ismlar.db.DB;
import com.miletro.ismlar.model.Name;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DescriptionTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * The pager's page at offset -1, 0 or +1 from the one shown; null while it scrolls between
	 * pages.
	 */
	static View page(ViewPager pager, int offset) {
		// Pages sit side by side one width apart, and the shown page's left edge equals the scroll
		// position. With width 480 and scrollX 960, offset -1 looks for left 480. Mid-scroll no
		// page lines up, so null comes back.
		int left = pager.getScrollX() + offset * pager.getWidth();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).getLeft() == left) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	static String text(View page, int id) {
		TextView view = page == null ? null : (TextView) page.findViewById(id);
		// A missing page or view reads as "", so polling lambdas can run before the views exist.
		return view == null ? "" : view.getText().toString();
	}

	private static ViewPager pager(android.app.Activity activity) {
		// The description and random screens use R.id.viewpager, while the names screen's pager is
		// R.id.pager.
		return (ViewPager) activity.findViewById(R.id.viewpager);
	}

	/**
	 * Taps the All tab's row and opens the description that the tap starts.
	 */
	private static ActivityController<DescriptionActivity> tap(NamesActivity names, int row) {
		ListView all = (ListView) AppHost.tab(names, 0).getView().findViewById(R.id.listView);
		shadowOf(all).performItemClick(row);
		return AppHost.startNext(DescriptionActivity.class);
	}

	@Test
	public void aNameShowsItsGenderAndTheDescriptionFetchedAndSaved() {
		DescriptionActivity description = tap(AppHost.openNames(0).get(), 1).get();
		View page = page(pager(description), 0);
		// The description comes from the server after the page is built, so the test polls for it.
		AppHost.waitFor(() -> text(page, R.id.description).length() > 0);

		assertEquals("Adam", description.getSupportActionBar().getTitle());
		assertEquals("Adam", text(page, R.id.name));
		assertEquals("(male)", text(page, R.id.gender));
		assertEquals("Hebrew: man, earth.", text(page, R.id.description));
		// A fresh DB handle reads the description back, showing it was saved for name id 101.
		assertEquals("Hebrew: man, earth.", new DB(app, "en.db").getName(101L).getDescription());
	}

	@Test
	public void previousAndNextWrapAtBothEnds() {
		DescriptionActivity description = tap(AppHost.openNames(0).get(), 1).get();
		// Before any move, the page left of the first name already holds the last name, so the
		// list wraps.
		assertEquals("Zoe", text(page(pager(description), -1), R.id.name));

		shadowOf(description).clickMenuItem(1);
		// The move completes only as frames are drawn, so frames are drawn until the title follows
		// it.
		AppHost.drawUntil(description, () -> "Zoe".equals(description.getSupportActionBar().getTitle()));
		assertEquals("Zoe", text(page(pager(description), 0), R.id.name));

		shadowOf(description).clickMenuItem(2);
		AppHost.drawUntil(description, () -> "Adam".equals(description.getSupportActionBar().getTitle()));
		assertEquals("Alex", text(page(pager(description), 1), R.id.name));
	}

	@Test
	public void favouriteIsStoredListedUnderFavoritesAndOpensFromThere() {
		ActivityController<NamesActivity> names = AppHost.openNames(0);
		ActivityController<FavouriteActivity> favourites = Robolectric.buildActivity(FavouriteActivity.class).setup();
		ListView list = (ListView) favourites.get().findViewById(R.id.listView);
		// With no favourite yet, the list is empty and its empty-text view shows the
		// "no-favorites" word.
		assertEquals(View.VISIBLE, favourites.get().findViewById(R.id.emptyText).getVisibility());
		assertEquals("No favorite names. Tap heart to favorite name.",
				text(favourites.get().getWindow().getDecorView(), R.id.emptyText));
		// Stopping here means the later restart and resume run onResume, which re-reads the
		// favourites.
		favourites.pause().stop();

		DescriptionActivity description = tap(names.get(), 9).get();
		assertEquals("Charlie", description.getSupportActionBar().getTitle());
		// Item 3 on Charlie's page marks it a favourite, and the database holds it at once.
		shadowOf(description).clickMenuItem(3);
		Cursor stored = new DB(app, "en.db").getFavouriteNames();
		assertEquals(1, stored.getCount());
		stored.close();

		favourites.restart().resume();
		AppHost.waitFor(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		Intent intent = shadowOf(favourites.get()).getNextStartedActivity();
		// 102 is the favourites type, and position 0 is the single favourite row.
		assertEquals(102, intent.getIntExtra("TYPE", 0));
		assertEquals(0, intent.getIntExtra("POSITION", -1));
		ActivityController<DescriptionActivity> again = Robolectric.buildActivity(DescriptionActivity.class, intent).setup();
		assertEquals("Charlie", again.get().getSupportActionBar().getTitle());

		// Unfavourited there, it is gone from the list on return.
		shadowOf(again.get()).clickMenuItem(3);
		favourites.pause().stop().restart().resume();
		AppHost.waitFor(() -> list.getCount() == 0);

		// A new theme rebuilds the description on the list, now empty; Share has nothing to send.
		shadowOf(again.get()).clickMenuItem(BaseActivity.PINK);
		DescriptionActivity empty = AppHost.startNext(DescriptionActivity.class).get();
		shadowOf(empty).clickMenuItem(4);
		assertEquals(null, shadowOf(empty).getNextStartedActivity());
	}

	@Test
	public void shareSendsTheNameAndDescriptionThroughAChooser() {
		DescriptionActivity description = tap(AppHost.openNames(0).get(), 1).get();
		View page = page(pager(description), 0);
		AppHost.waitFor(() -> text(page, R.id.description).length() > 0);
		shadowOf(description).clickMenuItem(4);

		Intent chooser = shadowOf(description).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps a SEND intent whose text holds "name: description".
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Adam: Hebrew: man, earth."));

		shadowOf(description).clickMenuItem(android.R.id.home);
		assertTrue(description.isFinishing());
	}

	@Test
	public void aFailedFetchSaysTheConnectionFailed() {
		NamesActivity names = AppHost.openNames(0).get();
		// The network goes only after the names screen has loaded its list, so only the
		// description fetch fails.
		AppHost.noNetwork();
		DescriptionActivity description = tap(names, 1).get();
		// An always-true condition just gives the looper one extra turn, delivering anything
		// already posted.
		AppHost.waitFor(() -> true);

		assertEquals("", text(page(pager(description), 0), R.id.description));
		assertEquals("Network connection failed", text(description.getWindow().getDecorView(), R.id.errorMessage));

		RandomActivity random = Robolectric.buildActivity(RandomActivity.class).setup().get();
		shadowOf(random).clickMenuItem(1);
		// Refresh on the random screen reports the same failure on its new page once the move has
		// been drawn.
		AppHost.drawUntil(random, () -> pager(random).getCurrentItem() == 1 && page(pager(random), 0) != null);
		assertEquals("Network connection failed", text(page(pager(random), 0), R.id.errorMessage));
	}

	@Test
	public void randomWithNoNameOfTheGenderHasNothingToShareAndKeepsItsGenderOnANewTheme() {
		// Only the language picked at row 2 matters here; the returned controller is not needed.
		AppHost.openNames(2);
		Intent intent = new Intent(app, RandomActivity.class).putExtra("GENDER", 3);
		RandomActivity random = Robolectric.buildActivity(RandomActivity.class, intent).setup().get();
		shadowOf(random).clickMenuItem(3);
		assertEquals(null, shadowOf(random).getNextStartedActivity());

		shadowOf(random).clickMenuItem(BaseActivity.PINK);
		// The random screen started for the new theme keeps the GENDER extra.
		assertEquals(3, AppHost.startNext(RandomActivity.class).get().getIntent().getIntExtra("GENDER", 0));
	}

	@Test
	public void randomShowsANameOfTheTabsGenderAndRefreshMovesToTheNextOne() {
		AppHost.openNames(0);
		Intent intent = new Intent(app, RandomActivity.class).putExtra("GENDER", 2);
		RandomActivity random = Robolectric.buildActivity(RandomActivity.class, intent).setup().get();
		View page = page(pager(random), 0);
		// The wait ends when a description has loaded or the shown name is Zoe.
		AppHost.waitFor(() -> text(page, R.id.description).length() > 0 || text(page, R.id.name).equals("Zoe"));
		assertEquals("(female)", text(page, R.id.gender));
		String shown = text(page, R.id.name);
		Name stored = null;
		Cursor female = new DB(app, "en.db").getNames(2);
		// The shown name is looked up among the database's female names so its stored description
		// can be compared, with null showing as "".
		while (female.moveToNext()) {
			if (new Name(female).getName().equals(shown)) {
				stored = new Name(female);
			}
		}
		female.close();
		assertEquals(stored.getDescription() == null ? "" : stored.getDescription(), text(page, R.id.description));

		// The page to the right already holds the next random name before refresh.
		String next = text(page(pager(random), 1), R.id.name);
		shadowOf(random).clickMenuItem(1);
		// Refresh first moves the pager to item 2. Once drawn, it is back at item 1, with the next
		// name now in the middle.
		assertEquals(2, pager(random).getCurrentItem());
		AppHost.drawUntil(random, () -> pager(random).getCurrentItem() == 1 && page(pager(random), 0) != null);
		assertEquals(next, text(page(pager(random), 0), R.id.name));
		assertEquals("(female)", text(page(pager(random), 0), R.id.gender));

		shadowOf(random).clickMenuItem(2);
		// Item 2 favourites the name now shown, so that name is the first favourite in the
		// database.
		assertEquals(next, new Name(firstFavourite()).getName());
	}

	private Cursor firstFavourite() {
		Cursor c = new DB(app, "en.db").getFavouriteNames();
		// Fails the test when no favourite is stored, and leaves the cursor on its first row for
		// the caller.
		assertTrue(c.moveToFirst());
		return c;
	}

	@Test
	public void aboutShowsTheAppsNameAndVersion() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("About", about.getSupportActionBar().getTitle());
		assertEquals("Names", text(about.getWindow().getDecorView(), R.id.name));
		assertEquals("2.0.8", text(about.getWindow().getDecorView(), R.id.version));
	}

	@Test
	public void wordsComeFromTheLanguageElseTheEnglishDefaults() {
		// Pointing DB_NAME at xx.db makes it the language database the activity reads words from.
		new com.gartavan.util.Preferences(app).save("DB_NAME", "xx.db");
		new DB(app, "xx.db").saveWords(Collections.singletonMap("about", "Haqida"));
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Haqida", about.getSupportActionBar().getTitle());
		// A key that xx.db lacks falls back to the English word.
		assertEquals("Favorites", about.getWord("favorites"));
		assertNotEquals("", about.getWord("connection-failed"));
	}
}
