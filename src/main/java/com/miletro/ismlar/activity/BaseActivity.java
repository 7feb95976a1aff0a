/*
 * Shared base for the app's activities. It picks and applies one of four color themes before the
 * views are built, and restarts the activity when the theme changes. The choice is kept in both
 * GlobalData and preferences, so other activities switch to it on resume. It resolves UI words
 * from a per-language database named in preferences, falling back to built-in English strings. It
 * shows one progress dialog and alerts only while active, picks window transitions in onPause, and
 * sends analytics events through EasyTracker.
 */
package com.miletro.ismlar.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.gartavan.event.Event;
import com.gartavan.event.EventListener;
import com.gartavan.event.GlobalEventHandler;
import com.gartavan.graphics.OverlayDrawable;
import com.gartavan.net.exception.NoConnectionException;
import com.gartavan.util.GlobalData;
import com.gartavan.util.Preferences;
import com.gartavan.util.Strings;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.miletro.ismlar.R;
import com.miletro.ismlar.api.LoaderCallback;
import com.miletro.ismlar.api.exception.JsonResultException;
import com.miletro.ismlar.db.DB;
import com.miletro.ismlar.dialog.Alert;
import com.miletro.ismlar.dialog.AlertDialogFragment;
import com.miletro.ismlar.dialog.ProgressDialogFragment;
import com.miletro.ismlar.manager.NameManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base activity
 * 
 * 
 */
public abstract class BaseActivity extends SherlockFragmentActivity implements View.OnClickListener,
		EventListener {

	// ----------------------------------------- static --------------------------------- //

	public static final int ORANGE = 101;
	/**
	 * These theme ids, ORANGE included, also serve as item ids in the themes submenu, so a
	 * selected item with one of these ids is taken as a theme choice.
	 */
	public static final int BLUE = 102;
	public static final int PINK = 103;
	public static final int DARK = 104;

	// ----------------------------------------- var --------------------------------- //

	private ProgressDialogFragment progressDialogFragment;
	/**
	 * False between onPause and onResume; while false, progress and alert dialogs are neither
	 * shown nor dismissed.
	 */
	private boolean isActive = true;
	private boolean isProgressShown = false;
	/**
	 * Set by finish and cleared by each startActivity call; onPause reads it to choose between the
	 * close and open transitions.
	 */
	boolean isFinishing = false;
	private int currentTheme = BLUE;
	/**
	 * Set just before a theme restart so that the next onPause uses no animation; onPause then
	 * clears it.
	 */
	private boolean isSwitchThemeFinish;
	private Preferences prefs;
	private NameManager nm;
	private Map<String, String> defs;
	private DB currentDB;
	private String currentDBName;
	private Map<String, String> words;
	private int currentLanguageId;
	private Drawable moreDr;
	private SubMenu sm;
	private Tracker tracker;

	// ----------------------------------------- override --------------------------------- //

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be applied before super.onCreate so that the views and the action bar are
		// built with it.
		initTheme();

		super.onCreate(savedInstanceState);
		// Reads the language id again and drops the cached DB and words so they are loaded fresh
		// on first use.
		updateLanguage();

		// Google Analytical init
		EasyTracker.getInstance().setContext(this);
		tracker = EasyTracker.getTracker();
	}

	public Tracker getTracker() {
		// Fetches the tracker again if the lookup in onCreate left it null; an exception leaves
		// the current value, which may be null, in place.
		try {
			if (tracker == null) {
				tracker = EasyTracker.getTracker();
			}
		} catch (Exception e) {
		}
		return tracker;
	}

	public void analyticsSend(String category, String action, String label, Long value) {
		if (getTracker() != null)
			getTracker().sendEvent(category, action, label, value);

	}

	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	// ----------------------------------------- protected --------------------------------- //

	protected abstract Intent getThemeChangeIntent();

	// ----------------------------------------- public --------------------------------- //

	@Override
	public void onClick(View v) {
	}

	// set many onClicks to views
	protected void setOnClickListener(int... ids) {
		// Each id must exist in the current layout, or the call on a null view throws.
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	// set text to view
	@SuppressWarnings("deprecation")
	protected void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public void onEvent(Event event) {
		// Only ids 102, 103 and 115 are acted on; any other event is ignored.
		int type = event.getId();
		switch (type) {
		case 102:
			showProgress();
			break;
		case 103:
			hideProgress();
			break;
		case 115:
			startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
			break;
		}
	}

	protected GlobalEventHandler getGlobalHandler() {
		return GlobalEventHandler.getInstance();
	}

	/**
	 * A JSON result error shows its own message and a missing connection shows the alert built
	 * from 211. Any other error shows the translated connection-failed text.
	 */
	protected void processError(Exception e) {
		if (e instanceof JsonResultException) {
			showAlert(new Alert(e.getMessage()));
		} else if (e instanceof NoConnectionException) {
			showAlert(new Alert(211));
		} else {
			showAlert(new Alert(getWord("connection-failed")));
		}
	}

	public void showAlert(Alert alert) {
		if (isActive) {
			new AlertDialogFragment(this).show(alert);

		}
	}

	/**
	 * The dialog fragment is created once and reused; isProgressShown prevents a second show while
	 * one is already up.
	 */
	public void showProgress() {
		if (isActive) {
			if (progressDialogFragment == null)
				progressDialogFragment = new ProgressDialogFragment(this);

			if (!isProgressShown) {
				isProgressShown = true;
				progressDialogFragment.show();
			}
		}
	}

	public void showProgress(String msg) {
		if (isActive) {
			if (progressDialogFragment == null)
				progressDialogFragment = new ProgressDialogFragment(this);
			if (!isProgressShown) {
				isProgressShown = true;
				progressDialogFragment.show(msg);
			}
		}
	}

	/**
	 * Dismisses only when a dialog is shown and the activity is active; otherwise the flag stays
	 * unchanged.
	 */
	public void hideProgress() {
		if (isActive) {
			if (progressDialogFragment != null && isProgressShown) {
				isProgressShown = false;
				progressDialogFragment.dismiss();

			}
		}
	}

	/**
	 * An empty or missing word from the DB falls back to the built-in English text. A key absent
	 * from both gives Strings.optString of null.
	 */
	public String getWord(String key) {
		String word = getWords().get(key);
		if (Strings.isEmpty(word)) {
			word = getDefaultTranslation(key);
		}
		return word;
	}

	/**
	 * Without a DB, the defaults map is returned but not cached, so a DB configured later is
	 * picked up on a later call.
	 */
	private Map<String, String> getWords() {
		if (words == null) {
			if (getDB() == null) {
				return getDefaultTranslations();
			} else {
				words = getDB().getWords();
			}
		}
		return words;
	}

	/**
	 * Opens the DB named by the DB_NAME preference on first use. It returns null while no name is
	 * saved and looks the name up again on each call until one appears.
	 */
	public DB getDB() {
		if (currentDB == null) {
			if (currentDBName == null) {
				currentDBName = getPreferences().getString("DB_NAME");
				if (currentDBName == null) {
					return null;
				}
			}
			currentDB = new DB(this, currentDBName);
		}
		return currentDB;
	}

	protected void updateLanguage() {
		currentLanguageId = getPreferences().getInt("CURRENT_LANGUAGE_ID");
		currentDBName = null;
		currentDB = null;
		words = null;
	}

	public int getCurrentLanguageId() {
		return currentLanguageId;
	}

	public String getDefaultTranslation(String key) {
		return Strings.optString(getDefaultTranslations().get(key));
	}

	/**
	 * Built once per activity instance; the keys here are the ones that getWord callers use.
	 */
	private Map<String, String> getDefaultTranslations() {
		if (defs == null) {
			defs = new HashMap<String, String>();
			defs.put("names", "Names");
			defs.put("random", "Random");
			defs.put("favorites", "Favorites");
			defs.put("languages", "Languages");
			defs.put("about", "About");
			defs.put("search", "Search");

			defs.put("all-names", "All");
			defs.put("male-names", "Male");
			defs.put("female-names", "Female");
			defs.put("both-names", "Both");
			defs.put("male", "male");
			defs.put("female", "female");

			defs.put("orange", "Orange");
			defs.put("blue", "Blue");
			defs.put("pink", "Pink");
			defs.put("night", "Night");

			defs.put("previous", "Previous");
			defs.put("next", "Next");
			defs.put("favorite", "Favorite");
			defs.put("unfavorite", "Unfavorite");

			defs.put("refresh", "Refresh");
			defs.put("share", "Share");
			defs.put("themes", "Themes");

			defs.put("name-dont-exist", "Name does not exist.");
			defs.put("no-favorites", "No favorite names. Tap heart to favorite name.");
			defs.put("loading", "Loading...");
			defs.put("saving", "Saving...");

			defs.put("report", "Report");
			defs.put("send", "Send");
			defs.put("cancel", "Cancel");

			defs.put("alert", "Alert");
			defs.put("check-network-settings", "No internet connection, please check network settings");
			defs.put("connection-failed", "Network connection failed");
			defs.put("settings", "Settings");
		}
		return defs;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// On a narrow split action bar, RandomActivity and DescriptionActivity use a different
		// overlay style for the overflow icon.
		int menuItemOverlayStyle = R.attr.nonSplitMenuItemsOverlayStyle;
		boolean isSplit = getResources().getBoolean(
				R.bool.abs__split_action_bar_is_narrow);
		if (isSplit && (this instanceof RandomActivity || this instanceof DescriptionActivity)) {
			menuItemOverlayStyle = R.attr.menuItemsOverlayStyle;
		}
		moreDr = new OverlayDrawable(R.drawable.ic_action_core_overflow, menuItemOverlayStyle, this);
		// The themes submenu has id 0 and order 100; its group 1 items take the theme constants as
		// ids and the translated color names as titles.
		sm = menu.addSubMenu(0, 0, 100, getWord("themes"));
		sm.getItem().setIcon(moreDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sm.add(1, ORANGE, 1, getWord("orange")).setIcon(R.drawable.ic_orange)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		sm.add(1, BLUE, 2, getWord("blue")).setIcon(R.drawable.ic_blue)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		sm.add(1, PINK, 3, getWord("pink")).setIcon(R.drawable.ic_pink)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		sm.add(1, DARK, 4, getWord("night")).setIcon(R.drawable.ic_dark)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		sm.setIcon(moreDr);
		return super.onPrepareOptionsMenu(menu);
	}

	protected final void initTheme() {
		// Resolution order: the GlobalData value, then the saved preference, then BLUE. For
		// example, an unset preference reads as -1, fails the check and yields BLUE. The result is
		// written back to GlobalData so that later activities agree.
		int theme = GlobalData.getInstance().getInt("THEME");
		if (!isAllowedTheme(theme)) {
			theme = getPreferences().getInt("THEME");
			if (!isAllowedTheme(theme)) {
				theme = BLUE;
			}
		}
		currentTheme = theme;
		GlobalData.getInstance().putInt("THEME", theme);
		switch (theme) {
		case ORANGE:
			setTheme(R.style.Theme_Orange_EXT);
			break;
		case BLUE:
			setTheme(R.style.Theme_Blue_EXT);
			break;
		case PINK:
			setTheme(R.style.Theme_Pink_EXT);
			break;
		case DARK:
			setTheme(R.style.Theme_Dark_EXT);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Any item whose id is not a theme id returns false and is left unhandled here.
		if (isAllowedTheme(id)) {
			changeTheme(id);
			return true;
		}
		return false;
	}

	private boolean isAllowedTheme(int theme) {
		return theme == ORANGE || theme == BLUE || theme == PINK || theme == DARK;
	}

	/**
	 * Does nothing when the theme is already current, so the call from onResume only restarts on a
	 * real change. Otherwise it logs the change, saves it to both stores, and restarts through the
	 * subclass intent marked IS_THEME_RESTART.
	 */
	private void changeTheme(int theme) {
		if (currentTheme != theme) {
			String themeName = "?";
			switch (theme) {
			case ORANGE:
				themeName = "Orange";
				break;
			case PINK:
				themeName = "Pink";
				break;
			case DARK:
				themeName = "Night";
				break;
			case BLUE:
				themeName = "Blue";
				break;
			}
			analyticsSend("THEME", "change", themeName, 0L);
			
			getPreferences().save("THEME", theme);
			GlobalData.getInstance().putInt("THEME", theme);

			// Must be set before finish so that the onPause that follows skips the transition
			// animation.
			isSwitchThemeFinish = true;

			Intent intent = getThemeChangeIntent();
			intent.putExtra("IS_THEME_RESTART", true);

			// finish sets isFinishing and startActivity clears it again; isSwitchThemeFinish is
			// checked first in onPause in any case.
			finish();
			startActivity(intent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		isActive = false;

		// No animation for a theme restart, the close animation after finish, and the open
		// animation when another activity is started on top.
		if (isSwitchThemeFinish) {
			overridePendingTransition(0, 0);
			isSwitchThemeFinish = false;
		} else if (isFinishing) {
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
		} else {
			overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
		// Another activity may have changed the theme while this one was paused. If so, restart
		// with the new theme; otherwise rebuild the menu so its icon and labels are refreshed.
		int theme = GlobalData.getInstance().getInt("THEME");
		if (theme != currentTheme) {
			changeTheme(theme);
		} else {
			invalidateOptionsMenu();
		}
	}

	public int getCurrentTheme() {
		return currentTheme;
	}

	public Preferences getPreferences() {
		if (prefs == null) {
			prefs = new Preferences(this);
		}
		return prefs;
	}

	@Override
	public void finish() {
		isFinishing = true;
		super.finish();
	}

	@Override
	public void startActivity(Intent intent) {
		// A missing target activity is caught and ignored, so the caller sees no error.
		isFinishing = false;
		try {
			super.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		isFinishing = false;
		try {
			super.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
		}
	}

	protected void hideKeyboard(IBinder windowToken) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowToken, 0);
	}

	/**
	 * The progress dialog stays up until the name manager's callback reports completion or an
	 * error; errors are then shown through processError.
	 */
	public void sendReport(String reason, Long id) {
		showProgress();
		getNameManager().sendReport(reason, currentLanguageId, id, new LoaderCallback() {

			@Override
			public void onError(Exception e) {
				hideProgress();
				processError(e);
			}

			@Override
			public void onComplete(Object object) {
				hideProgress();
			}
		});
	}

	private NameManager getNameManager() {
		if (nm == null) {
			nm = new NameManager(this);
		}
		return nm;
	}

}
