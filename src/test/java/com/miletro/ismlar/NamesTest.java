/*
 * Exercises the names screen opened through AppHost.openNames: its gender tabs, letter headers,
 * search, the report dialog for a missing name, the navigation drawer, and the rebuild after a
 * language change. Helpers find the SearchView by walking the window's view tree, type a query
 * without submitting it, and render one adapter row as text so that header rows and name rows can
 * be compared alike. Taps on rows and drawer items are checked through the intents they start,
 * read with getNextStartedActivity. The alert helpers come from LanguagesTest.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;
import com.gartavan.adapter.widget.AlphabetCursorSectionAdapter;
import com.gartavan.util.Preferences;
import com.miletro.ismlar.activity.AboutActivity;
import com.miletro.ismlar.activity.DescriptionActivity;
import com.miletro.ismlar.activity.FavouriteActivity;
import com.miletro.ismlar.activity.LanguagesActivity;
import com.miletro.ismlar.activity.NamesActivity;
import com.miletro.ismlar.activity.RandomActivity;
import com.miletro.ismlar.fragment.NameFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NamesTest {

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
	}

	/**
	 * The tab's fragment must already have a view, or getView gives null here.
	 */
	private static ListView list(NamesActivity names, int tab) {
		return (ListView) AppHost.tab(names, tab).getView().findViewById(R.id.listView);
	}

	/**
	 * Depth-first walk from the given view; returns the first SearchView met, or null if the tree
	 * holds none.
	 */
	private static SearchView searchView(View view) {
		if (view instanceof SearchView) {
			return (SearchView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SearchView found = searchView(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static SearchView search(NamesActivity names, String text) {
		SearchView search = searchView(names.getWindow().getDecorView());
		// The view is expanded before setQuery, and the query is not submitted, so the filtering
		// must follow from the text change alone.
		search.setIconified(false);
		search.setQuery(text, false);
		AppHost.waitFor(() -> true);
		return search;
	}

	private static String row(ListView list, int position) {
		// Builds a fresh row view with nothing to reuse. The cast expects header rows and name
		// rows alike to be TextViews.
		return String.valueOf(((TextView) list.getAdapter().getView(position, null, list)).getText());
	}

	@Test
	public void tabsListNamesUnderLetterHeadersAndATapOpensThatName() {
		NamesActivity names = AppHost.openNames(0).get();
		ViewPager pager = (ViewPager) names.findViewById(R.id.pager);
		// A fourth tab, titled Both, appears for this language; the next test shows the three-tab
		// case.
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals("Both", pager.getAdapter().getPageTitle(3));

		ListView all = list(names, 0);
		AlphabetCursorSectionAdapter adapter = (AlphabetCursorSectionAdapter) all.getAdapter();
		// A, Adam, Alex, Alice, B, Bella, Benjamin, Blake, C, Charlie, D, ...
		assertEquals("B", row(all, 4));
		// Header rows can't be clicked. Section 1, B, starts at position 4, and position 7 (Blake)
		// still lies within it.
		assertFalse(adapter.isEnabled(4));
		assertEquals(4, adapter.getPositionForSection(1));
		assertEquals(1, adapter.getSectionForPosition(7));
		// 12 names plus 6 letter headers.
		assertEquals(12 + 6, adapter.getCount());

		// Position 6 is Benjamin. The intent's POSITION is 4, his place among names once the two
		// headers before him, at 0 and 4, are left out.
		shadowOf(all).performItemClick(6);
		Intent intent = shadowOf(names).getNextStartedActivity();
		assertEquals(4, intent.getIntExtra("POSITION", -1));
		DescriptionActivity description = Robolectric.buildActivity(DescriptionActivity.class, intent).setup().get();
		assertEquals("Benjamin", description.getSupportActionBar().getTitle());

		// The female tab's index counts female rows only.
		ListView female = list(names, 2);
		// Only one female name lies under A, so B is at row 2 and Bella at 3.
		assertEquals("A", row(female, 0));
		assertEquals("B", row(female, 2));
		assertEquals("Bella", row(female, 3));
	}

	@Test
	public void theBothTabIsOnlyThereForALanguageWithNamesOfBothGenders() {
		// Without names of both genders only three tabs are made, the last titled Ayol.
		NamesActivity names = AppHost.openNames(2).get();
		assertEquals(3, ((ViewPager) names.findViewById(R.id.pager)).getAdapter().getCount());
		assertEquals("Ayol", ((ViewPager) names.findViewById(R.id.pager)).getAdapter().getPageTitle(2));
	}

	@Test
	public void searchFiltersEveryTabByPrefixAndClosingRestoresTheLists() {
		NamesActivity names = AppHost.openNames(0).get();
		// The adapter from before the search is kept, so the test can check that closing the
		// search puts back this same object.
		ListAdapter full = list(names, 0).getAdapter();
		search(names, "be");
		// "be" leaves Bella and Benjamin in the all tab and only Benjamin in the male tab; the
		// search lists carry no headers.
		assertEquals(2, list(names, 0).getCount());
		assertEquals("Bella", row(list(names, 0), 0));
		assertEquals(1, list(names, 1).getCount());

		// A tap on a found name opens it on the search's list.
		shadowOf(list(names, 0)).performItemClick(1);
		Intent intent = shadowOf(names).getNextStartedActivity();
		// TYPE 101 and SEARCH_TEXT travel with POSITION 1. That position counts within the
		// search's list, where Benjamin is second.
		assertEquals(101, intent.getIntExtra("TYPE", 0));
		assertEquals("be", intent.getStringExtra("SEARCH_TEXT"));
		assertEquals(1, intent.getIntExtra("POSITION", -1));

		// Back first closes the open search rather than the screen.
		names.onBackPressed();
		AppHost.waitFor(() -> true);
		assertTrue(searchView(names.getWindow().getDecorView()).isIconified());
		assertEquals(full, list(names, 0).getAdapter());
		assertFalse(names.isFinishing());
	}

	@Test
	public void aRecreatedScreenKeepsEachTabsGenderAndSearchesTheTabsShown() {
		ActivityController<NamesActivity> controller = AppHost.openNames(0);
		controller.recreate();
		NamesActivity names = controller.get();
		// After recreation the test waits for pagerIndicator to show before reading any tab.
		AppHost.waitFor(() -> names.findViewById(R.id.pagerIndicator).getVisibility() == View.VISIBLE);
		// In tab 1 the B header is at row 2, as in a single-gender list; in the all tab row 2
		// would be Alex, so the tab kept its gender.
		assertEquals("B", row(list(names, 1), 2));

		search(names, "be");
		// The search reaches the recreated tabs: two results in tab 0, and Benjamin first in tab
		// 1.
		assertEquals(2, list(names, 0).getCount());
		assertEquals("Benjamin", row(list(names, 1), 0));
		// A tab whose list was never made has nothing to restore.
		new NameFragment(1).resetNames();
	}

	@Test
	public void noMatchOffersAReportThatReachesTheServer() throws Exception {
		NamesActivity names = AppHost.openNames(0).get();
		// A query with no match shows the no-results view with emptyText and a report button.
		search(names, "Quentin");
		View tab = AppHost.tab(names, 0).getView();
		assertEquals(View.VISIBLE, tab.findViewById(R.id.noResultsContainer).getVisibility());
		assertEquals("Name does not exist.", ((TextView) tab.findViewById(R.id.emptyText)).getText().toString());

		tab.findViewById(R.id.reportButton).performClick();
		AlertDialog dialog = LanguagesTest.waitForAlert();
		EditText input = (EditText) dialog.findViewById(R.id.reportInput);
		// The report text starts with the query and " - ", and the appended note follows it.
		assertEquals("Quentin - ", input.getText().toString());
		input.append("please add it");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Polls until the file at AppHost.REPORTS holds the tab-separated line with lang_id 1, an
		// empty name_id and the full report text.
		AppHost.waitFor(() -> Files.exists(AppHost.REPORTS) && new String(readReports(), StandardCharsets.UTF_8)
				.contains("lang_id=1\tname_id=\treport=Quentin - please add it"));
	}

	/**
	 * Returns an empty array on any read failure, so a poll that meets a missing or unreadable
	 * file just tries again.
	 */
	private static byte[] readReports() {
		try {
			return Files.readAllBytes(AppHost.REPORTS);
		} catch (Exception e) {
			return new byte[0];
		}
	}

	@Test
	public void anEmptyReportShowsTheServersMessage() {
		NamesActivity names = AppHost.openNames(0).get();
		search(names, "Quentin");
		AppHost.tab(names, 0).getView().findViewById(R.id.reportButton).performClick();
		AlertDialog dialog = LanguagesTest.waitForAlert();
		((EditText) dialog.findViewById(R.id.reportInput)).setText(" ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Waits for an alert other than the report dialog, so the message checked is the one shown
		// after sending.
		AppHost.waitFor(() -> LanguagesTest.alert() != dialog && LanguagesTest.alert() != null);
		assertEquals("Empty report", LanguagesTest.messageOf(LanguagesTest.waitForAlert()));
	}

	@Test
	public void theDrawerOpensFromHomeAndStartsEachScreen() {
		NamesActivity names = AppHost.openNames(0).get();
		DrawerLayout drawer = (DrawerLayout) names.findViewById(R.id.drawer_layout);
		View menu = names.findViewById(R.id.left_drawer);
		shadowOf(names).clickMenuItem(android.R.id.home);
		// Clicking home is expected to open the drawer, and drawUntil keeps drawing until it
		// reports open.
		AppHost.drawUntil(names, () -> drawer.isDrawerOpen(menu));

		((ViewPager) names.findViewById(R.id.pager)).setCurrentItem(2);
		ListView items = (ListView) menu;
		// Items 0 to 3 start RandomActivity, FavouriteActivity, LanguagesActivity with IS_START
		// false, and AboutActivity.
		shadowOf(items).performItemClick(0);
		Intent random = shadowOf(names).getNextStartedActivity();
		assertEquals(RandomActivity.class.getName(), random.getComponent().getClassName());
		assertEquals(2, random.getIntExtra("GENDER", -1));
		shadowOf(items).performItemClick(1);
		assertEquals(FavouriteActivity.class.getName(), shadowOf(names).getNextStartedActivity().getComponent().getClassName());
		shadowOf(items).performItemClick(2);
		Intent languages = shadowOf(names).getNextStartedActivity();
		assertEquals(LanguagesActivity.class.getName(), languages.getComponent().getClassName());
		assertFalse(languages.getBooleanExtra("IS_START", true));
		shadowOf(items).performItemClick(3);
		assertEquals(AboutActivity.class.getName(), shadowOf(names).getNextStartedActivity().getComponent().getClassName());

		// The drawer is expected to close once its items have been used.
		AppHost.drawUntil(names, () -> !drawer.isDrawerOpen(menu));
		boolean logged = false;
		// The Random click must have left the event line in the log under the Analytics tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			logged |= item.msg.equals("event PAGE/click/Random/0");
		}
		assertTrue(logged);
	}

	@Test
	public void aLanguageChosenFromTheDrawerRebuildsTheNamesScreen() {
		ActivityController<NamesActivity> controller = AppHost.openNames(0);
		NamesActivity names = controller.get();
		// The names screen is paused before the language screen opens, so the resume below is what
		// runs its RESTART_REQUIRED check.
		controller.pause();
		Intent intent = new Intent(names, LanguagesActivity.class).putExtra("IS_START", false);
		LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class, intent).setup().get();
		ListView list = (ListView) languages.findViewById(R.id.listView);
		AppHost.waitFor(() -> list.getChildCount() == 3);
		// Row 1 is the ru language of LanguagesTest, and picking it from the drawer sets
		// RESTART_REQUIRED.
		shadowOf(list).performItemClick(1);
		AppHost.waitFor(languages::isFinishing);
		assertTrue(new Preferences(RuntimeEnvironment.getApplication()).getBoolean("RESTART_REQUIRED"));

		// On resume the names screen sees the flag, finishes, and starts a new NamesActivity. The
		// new screen shows the Russian title and clears the flag.
		controller.resume();
		assertTrue(names.isFinishing());
		NamesActivity rebuilt = AppHost.startNext(NamesActivity.class).get();
		assertEquals("Имена", rebuilt.getSupportActionBar().getTitle());
		assertFalse(new Preferences(rebuilt).getBoolean("RESTART_REQUIRED"));
	}
}
