/*
 * Checks how a theme choice spreads. Picking a theme from an activity's menu stores it under
 * THEME, finishes that activity and starts it again with its state. Screens paused meanwhile
 * restart when resumed, and a stored theme holds after a fresh start. Themes are told apart by
 * overlayColour, the colour of the filter OverlayDrawable puts on a menu icon.
 */
package com.miletro.ismlar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ListView;

import com.gartavan.graphics.OverlayDrawable;
import com.gartavan.util.GlobalData;
import com.gartavan.util.Preferences;
import com.miletro.ismlar.activity.AboutActivity;
import com.miletro.ismlar.activity.BaseActivity;
import com.miletro.ismlar.activity.DescriptionActivity;
import com.miletro.ismlar.activity.LanguagesActivity;
import com.miletro.ismlar.activity.NamesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

	private Context app;

	@Before
	public void setUp() throws Exception {
		AppHost.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads the PorterDuffColorFilter on layer 0 of the share icon styled by
	 * menuItemsOverlayStyle. Another kind of filter fails the cast, and no filter gives a
	 * NullPointerException.
	 */
	private static int overlayColour(BaseActivity activity) {
		OverlayDrawable icon = new OverlayDrawable(R.drawable.ic_share, R.attr.menuItemsOverlayStyle, activity);
		return ((PorterDuffColorFilter) icon.getDrawable(0).getColorFilter()).getColor();
	}

	@Test
	public void nightFromTheSubmenuIsStoredAndRestartsTheScreenWithItsState() {
		NamesActivity names = AppHost.openNames(0).get();
		// Searching "be" and tapping position 1 opens Benjamin from the search list. The restart
		// must therefore keep TYPE 101 and SEARCH_TEXT as well as POSITION.
		NamesTest.search(names, "be");
		ListView all = (ListView) AppHost.tab(names, 0).getView().findViewById(R.id.listView);
		shadowOf(all).performItemClick(1);
		DescriptionActivity description = AppHost.startNext(DescriptionActivity.class).get();
		// 0xFF90CAF9 is the overlay under the default theme, BLUE.
		assertEquals(0xFF90CAF9, overlayColour(description));

		// DARK serves both as the menu item id and as the stored THEME value.
		shadowOf(description).clickMenuItem(BaseActivity.DARK);
		assertEquals(BaseActivity.DARK, new Preferences(app).getInt("THEME"));
		assertTrue(description.isFinishing());
		Intent restart = shadowOf(description).getNextStartedActivity();
		assertTrue(restart.getBooleanExtra("IS_THEME_RESTART", false));
		assertEquals(1, restart.getIntExtra("POSITION", -1));
		assertEquals(0, restart.getIntExtra("GENDER", -1));
		assertEquals(101, restart.getIntExtra("TYPE", -1));
		assertEquals("be", restart.getStringExtra("SEARCH_TEXT"));

		// Building from the restart intent reopens the same name in DARK. The
		// nonSplitMenuItemsOverlayStyle icon gets the same colour with SRC_ATOP.
		DescriptionActivity dark = Robolectric.buildActivity(DescriptionActivity.class, restart).setup().get();
		assertEquals(BaseActivity.DARK, dark.getCurrentTheme());
		assertEquals("Benjamin", dark.getSupportActionBar().getTitle());
		assertEquals(0xFFBDBDBD, overlayColour(dark));
		assertEquals(new PorterDuffColorFilter(0xFFBDBDBD, PorterDuff.Mode.SRC_ATOP),
				new OverlayDrawable(R.drawable.ic_prev, R.attr.nonSplitMenuItemsOverlayStyle, dark).getDrawable(0).getColorFilter());
	}

	@Test
	public void anotherScreenRestartsOnResumeToMatch() {
		ActivityController<NamesActivity> names = AppHost.openNames(0);
		((android.support.v4.view.ViewPager) names.get().findViewById(R.id.pager)).setCurrentItem(2);
		names.pause();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		shadowOf(about).clickMenuItem(BaseActivity.ORANGE);
		assertTrue(about.isFinishing());

		// On resume it notices the new theme, finishes, and restarts itself with GENDER 2 in
		// ORANGE.
		names.resume();
		assertTrue(names.get().isFinishing());
		Intent restart = shadowOf(names.get()).getNextStartedActivity();
		assertEquals(NamesActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals(2, restart.getIntExtra("GENDER", -1));
		assertEquals(BaseActivity.ORANGE,
				Robolectric.buildActivity(NamesActivity.class, restart).setup().get().getCurrentTheme());
	}

	@Test
	public void theCurrentThemeChangesNothing() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// With no THEME stored the current theme is BLUE. Choosing it again starts nothing and
		// leaves THEME at the -1 of a missing key.
		assertEquals(BaseActivity.BLUE, about.getCurrentTheme());
		shadowOf(about).clickMenuItem(BaseActivity.BLUE);

		assertFalse(about.isFinishing());
		assertNull(shadowOf(about).getNextStartedActivity());
		assertEquals(-1, new Preferences(app).getInt("THEME"));
	}

	@Test
	public void theStoredThemeHoldsAfterTheAppStartsAgain() {
		// VERSION 208 stops the start from counting as a first start, which wipes saved keys, as
		// LanguagesTest shows for CURRENT_LANGUAGE_ID.
		new Preferences(app).save("VERSION", 208);
		new Preferences(app).save("THEME", BaseActivity.PINK);
		LanguagesActivity languages = Robolectric.buildActivity(LanguagesActivity.class).setup().get();

		assertEquals(BaseActivity.PINK, languages.getCurrentTheme());
		// The stored theme is also copied into GlobalData, and 0xFFF48FB1 is PINK's overlay.
		assertEquals(BaseActivity.PINK, GlobalData.getInstance().getInt("THEME"));
		assertEquals(0xFFF48FB1, overlayColour(languages));
	}
}
