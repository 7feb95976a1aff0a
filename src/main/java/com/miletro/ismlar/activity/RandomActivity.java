/*
 * Shows one random name at a time in a three-page ViewPager that rests on the middle page.
 * getRandomName keeps two names: currentName, shown in the middle, and pendingName, drawn in
 * advance and shown on both side pages, so the page the user swipes onto already holds the next
 * name. When scrolling goes idle the pager snaps back to the middle, and that selection promotes
 * pendingName to currentName and draws a new one. Each PageModel keeps its name and the text views
 * of its page, and the current name's description loads asynchronously through NameManager.
 * Favourite and share act on currentName, and a theme restart passes NAME_ID and GENDER so the
 * same name comes back.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gartavan.graphics.OverlayDrawable;
import com.gartavan.util.Strings;
import com.miletro.ismlar.R;
import com.miletro.ismlar.api.DescriptionResult;
import com.miletro.ismlar.api.LoaderCallback;
import com.miletro.ismlar.manager.NameManager;
import com.miletro.ismlar.model.Name;

public class RandomActivity extends BaseActivity {

	/**
	 * Comes from the GENDER extra, defaulting to 0; it is passed to every getDB().getRandomName
	 * call and carried into the theme-restart intent.
	 */
	private int gender;
	private Name currentName;
	/**
	 * The next name, drawn one step ahead and shown on both side pages; the next getRandomName
	 * call makes it currentName.
	 */
	private Name pendingName;
	

	private NameManager nameManager;
	private Drawable favouriteDr;
	private Drawable notFavouriteDr;
	private ViewPager viewPager;
	private LayoutInflater mInflater;
	private int mSelectedPageIndex = PAGE_MIDDLE;

	private static final int PAGE_LEFT = 0;
	private static final int PAGE_MIDDLE = 1;
	private static final int PAGE_RIGHT = 2;

	/**
	 * One model per page, indexed by PAGE_LEFT, PAGE_MIDDLE and PAGE_RIGHT; models outlive their
	 * views, so a name can be set before a page is inflated.
	 */
	private PageModel[] mPageModel = new PageModel[3];
	/**
	 * Indexed directly by Name.getGender(), so gender values must fall in 0..3; slots 0 and 3 show
	 * nothing. onCreate replaces these labels with localized words in the same four slots.
	 */
	private String genderTexts[] = new String[] { "", "(male)", "(female)", "" };
	
	/**
	 * Set only when the restart intent names a row that still exists, so that the first draw keeps
	 * that name instead of replacing it.
	 */
	private boolean isThemeRestart = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gender = getIntent().getIntExtra("GENDER", 0);
		// -1 means there is no name to restore, which is what getThemeChangeIntent writes when
		// currentName was null.
		long nameId = getIntent().getLongExtra("NAME_ID", -1);
		if (nameId != -1) {
			currentName = getDB().getName(nameId);
			if (currentName != null) {
				isThemeRestart = true;
			}
		}

		setContentView(R.layout.random_activity);
		getSupportActionBar().setTitle(getWord("random"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Must run before setAdapter, because instantiateItem reads mPageModel[position].
		initPageModel();

		genderTexts = new String[] { "", "(" + getWord("male") + ")", "(" + getWord("female") + ")", "" };
		mInflater = getLayoutInflater();
		MyPagerAdapter adapter = new MyPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		viewPager.setAdapter(adapter);
		// Starting on the middle page leaves one page on each side. Passing false jumps without
		// animation.
		viewPager.setCurrentItem(PAGE_MIDDLE, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mSelectedPageIndex = position;

				// Only a return to the middle draws a name. The snap-back below always lands here,
				// so each finished swipe or refresh draws exactly once.
				if (mSelectedPageIndex == PAGE_MIDDLE) {
					getRandomName();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Snap back to the middle page so the user can keep swiping in either direction
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					viewPager.setCurrentItem(PAGE_MIDDLE, false);
				}
			}
		});

		// First draw. After a theme restart it keeps the restored name and only pre-draws
		// pendingName.
		getRandomName();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Drawable refreshDr, shareDr;
		int menuStyle = R.attr.menuItemsOverlayStyle;
		// On a narrow split action bar the split overlay style is kept; otherwise the non-split
		// style is used.
		if (!getResources().getBoolean(R.bool.abs__split_action_bar_is_narrow)) {
			menuStyle = R.attr.nonSplitMenuItemsOverlayStyle;
		}
		refreshDr = new OverlayDrawable(R.drawable.ic_refresh, menuStyle, this);
		// Both favourite drawables are kept in fields so onPrepareOptionsMenu can swap the icon
		// whenever the menu is invalidated.
		favouriteDr = new OverlayDrawable(R.drawable.ic_favourite, menuStyle, this);
		notFavouriteDr = new OverlayDrawable(R.drawable.ic_not_favourite, menuStyle, this);
		shareDr = new OverlayDrawable(R.drawable.ic_share, menuStyle, this);
		// Item ids 1, 2 and 3 are matched in onOptionsItemSelected and by findItem(2).
		menu.add(0, 1, 1, getWord("refresh")).setIcon(refreshDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 2, 2, getWord("favorite")).setIcon(favouriteDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(0, 3, 3, getWord("share")).setIcon(shareDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Item 2 is the favourite toggle. Its icon and title follow currentName's flag, and
		// toggleFavourite and getRandomName call invalidateOptionsMenu to rerun this method.
		MenuItem item = menu.findItem(2);
		if (currentName != null && currentName.isFavourite()) {
			item.setIcon(favouriteDr);
			item.setTitle(getWord("unfavorite"));
		} else {
			item.setIcon(notFavouriteDr);
			item.setTitle(getWord("favorite"));
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case 1:
				// Refresh animates onto the right page, which already shows pendingName. The idle
				// snap-back to the middle then performs the draw.
				viewPager.setCurrentItem(PAGE_RIGHT);
				break;
			case 2:
				toggleFavourite();
				break;
			case 3:
				share();
				break;
			case android.R.id.home:
			case R.id.abs__home:
				finish();
			default:
				break;
			}
		}
		// Returns true for every item, handled or not.
		return true;
	}

	private void share() {
		if (currentName == null) return;
		this.analyticsSend("ACTION", "share name", currentName.getName(), 0L);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The text is two CRLF line breaks, then the name, then ": description" only when a
		// description is non-empty, then a store link built from this package name.
		StringBuilder sb = new StringBuilder("\r\n\r\n");
		sb.append(currentName.getName());
		if (Strings.isNotEmpty(currentName.getDescription())) {
			sb.append(": ").append(currentName.getDescription());
		}
		sb.append("\n\n");
		sb.append(" http://play.google.com/store/apps/details?id=");
		sb.append(getPackageName());

		share.putExtra(Intent.EXTRA_TEXT, sb.toString());
		startActivity(Intent.createChooser(share, "Share via:"));
	}

	private void toggleFavourite() {
		if (currentName != null) {
			// The flag is flipped in memory, then persisted, then the menu is refreshed, so the
			// icon and the logged action both reflect the new state.
			currentName.setFavourite(!currentName.isFavourite());
			getDB().setFavourite(currentName.getId(), currentName.isFavourite());
			invalidateOptionsMenu();
			analyticsSend("ACTION", currentName.isFavourite() ? "favorite" : "unfavorite", currentName.getName(), 0L);

		}
	}
	
	@Override
	protected Intent getThemeChangeIntent() {
		Intent i = new Intent(RandomActivity.this, RandomActivity.class);
		// Carries the current id, or -1L, so that onCreate restores the same name and gender after
		// the theme change.
		i.putExtra("NAME_ID", currentName != null ? currentName.getId() : -1L);
		i.putExtra("GENDER", gender);
		return i;
	}

	private NameManager getNameManager() {
		// Created lazily on first use and reused for every later description load.
		if (nameManager == null) {
			nameManager = new NameManager(this);
		}
		return nameManager;
	}

	private void initPageModel() {
		for (int i = 0; i < mPageModel.length; i++) {
			mPageModel[i] = new PageModel();
		}
	}

	private void getRandomName() {
		// The flag is consumed once, so only the first draw after a restart keeps the restored
		// name.
		if (isThemeRestart) {
			isThemeRestart = false;
		} else {
			// Promotes the pre-drawn name. On the first call, pendingName is still null, so a name
			// is drawn directly.
			currentName = pendingName != null ? pendingName : getDB().getRandomName(gender);
		}	
		// A new pending name is drawn on every call, including the first call after a restart.
		pendingName = getDB().getRandomName(gender);
		// If no current name is available, the pages, the menu and the description load are all
		// left untouched.
		if (this.currentName != null) {
			invalidateOptionsMenu();

			// Both side pages get the same pending name, so a swipe in either direction reveals
			// the next name.
			mPageModel[PAGE_LEFT].setName(pendingName);
			mPageModel[PAGE_MIDDLE].setName(currentName);
			mPageModel[PAGE_RIGHT].setName(pendingName);

			getNameManager().loadDescription(currentName.getId(), new LoaderCallback() {

				@Override
				public void onComplete(Object object) {
					DescriptionResult result = (DescriptionResult) object;
					if (result.getDescription() != null) {
						if (result.getId() != null && result.getId().equals(currentName.getId())) {
							if (result.getDescription() != null) {
								currentName.setDescriptionLoaded(true);
								currentName.setDescription(result.getDescription());
								mPageModel[PAGE_MIDDLE].setName(currentName);
							}
						}
						// Any non-null description is stored under its own id, whether or not it
						// belongs to the name still on screen.
						getDB().saveDescription(result.getId(), result.getDescription());
					}

				}

				@Override
				public void onError(Exception e) {
					// An error is shown only when the current name has no description loaded yet,
					// so a stored description is not hidden by a failure message.
					if (!currentName.isDescriptionLoaded()) {
						mPageModel[PAGE_MIDDLE].setErrorMessage(getWord("connection-failed"));
					}
				}
			});
		}

	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// Reports every page as changed, so any data-set change would make the pager recreate
			// all three pages.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each new view is bound to the model at its position. setLayout then replays that
			// model's stored name onto the fresh views.
			View v = mInflater.inflate(R.layout.name_description, null);

			PageModel currentPage = mPageModel[position];
			currentPage.setLayout(v);
			container.addView(v);
			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

	}

	private class PageModel {
		private Name name;
		private TextView genderTextView;
		private TextView nameTextView;
		private TextView descriptionTextView;
		private TextView errorMessageTextView;

		public PageModel() {
		}

		public void setLayout(View v) {
			nameTextView = (TextView) v.findViewById(R.id.name);
			genderTextView = (TextView) v.findViewById(R.id.gender);
			descriptionTextView = (TextView) v.findViewById(R.id.description);
			errorMessageTextView = (TextView) v.findViewById(R.id.errorMessage);

			// Replays a name that was set while this page had no views.
			setName(this.name);
		}

		private void setName(Name name) {
			this.name = name;
			// The name is stored before the check, so a page that is not inflated yet still picks
			// it up later in setLayout.
			if (name == null || nameTextView == null || genderTextView == null || descriptionTextView == null) {
				return;
			}
			nameTextView.setText(name.getName());
			genderTextView.setText(genderTexts[name.getGender()]);
			if (Strings.isNotEmpty(name.getDescription())) {
				descriptionTextView.setText(name.getDescription());
			} else {
				// Clears the description left from the previous name when the new name has none.
				descriptionTextView.setText(null);
			}
			// Each new name clears any earlier connection error.
			setErrorMessage(null);
		}

		private void setErrorMessage(String errorMessage) {
			// Does nothing until setLayout has bound the views.
			if (errorMessageTextView == null) {
				return;
			}

			errorMessageTextView.setText(errorMessage);
		}
	}

}
