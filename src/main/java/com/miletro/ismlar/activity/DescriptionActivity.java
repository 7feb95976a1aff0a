/*
 * Shows one name at a time from a database cursor in a three-page pager and lets the user step
 * through the list in either direction, wrapping from one end to the other. The cursor row is the
 * shared state. When a swipe or a menu step settles on the left or right page, the scroll-state
 * listener moves the cursor one row and snaps back to the middle page. Selecting the middle page
 * calls setNames, which refills all three page models around the new row. Missing descriptions are
 * fetched through NameManager, saved to the database and kept in an in-memory cache keyed by name
 * id.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gartavan.graphics.OverlayDrawable;
import com.gartavan.util.Strings;
import com.gartavan.view.NonSwipeableViewPager;
import com.miletro.ismlar.R;
import com.miletro.ismlar.api.DescriptionResult;
import com.miletro.ismlar.api.LoaderCallback;
import com.miletro.ismlar.manager.NameManager;
import com.miletro.ismlar.model.Name;
import com.miletro.ismlar.util.C;

import java.util.HashMap;
import java.util.Map;

public class DescriptionActivity extends BaseActivity {

	/**
	 * Indexed by a name's gender value, so that value must be 0 to 3. Values 1 and 2 get a
	 * bracketed label and 0 and 3 get none; onCreate rebuilds the array with localized words.
	 */
	private String[] genderTexts = new String[] {"","(male)","(female)",""};

	/**
	 * The list being browsed; its current row is the name on the middle page. It stays open until
	 * onDestroy.
	 */
	private Cursor cursor;
	/**
	 * True only when the list has exactly one row; it turns off swiping and the previous/next
	 * items. An empty list leaves it false.
	 */
	private boolean isSingle;
	private int gender;
	/**
	 * Last cursor row shown; getThemeChangeIntent passes it on so a recreated activity reopens at
	 * the same name.
	 */
	private int position;
	/**
	 * Names by id with the descriptions loaded so far. setNames also reads the presence of an id
	 * to send the click event only on the first view of each name.
	 */
	private Map<Long, Name> cache = new HashMap<Long, Name>(50);
	private NonSwipeableViewPager viewPager;

	private LayoutInflater mInflater;
	private Name currentName;
	private String searchText;
	/**
	 * Latest loader callback; onError compares against it so errors from a request that has been
	 * replaced are ignored.
	 */
	private LoaderCallback currentCallback;
	private NameManager nameManager;
	private Drawable notFavouriteDr;
	private Drawable favouriteDr;
	private int type;

	private static final int PAGE_LEFT = 0;
	private static final int PAGE_MIDDLE = 1;
	private static final int PAGE_RIGHT = 2;


	private int mSelectedPageIndex = PAGE_MIDDLE;
	/**
	 * One reusable model per page, indexed by PAGE_LEFT, PAGE_MIDDLE and PAGE_RIGHT.
	 */
	private PageModel[] mPageModel = new PageModel[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.description_activity);
		genderTexts = new String[] {"","(" + getWord("male") + ")","(" + getWord("female") + ")",""};
		gender = getIntent().getIntExtra("GENDER", 0);
		position = getIntent().getIntExtra("POSITION", 0);
		type = getIntent().getIntExtra("TYPE", 0);
		// SEARCH lists search results for SEARCH_TEXT, FAVOURITE lists favourites, and any other
		// value lists all names for GENDER.
		if (type == C.SEARCH) {
			searchText = getIntent().getStringExtra("SEARCH_TEXT");
			cursor = getDB().getNames(searchText, gender);
		} else if (type == C.FAVOURITE) {
			cursor = getDB().getFavouriteNames();
		} else {
			cursor = getDB().getNames(gender);
		}

		mPageModel[0] = new PageModel();
		mPageModel[1] = new PageModel();
		mPageModel[2] = new PageModel();
		// A stored position past the end of the list falls back to the first row. If both moves
		// fail, the list is empty and isSingle stays false.
		if (cursor.moveToPosition(position) || cursor.moveToFirst()) {
			isSingle = cursor.getCount() == 1;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mInflater = getLayoutInflater();
		MyPagerAdapter adapter = new MyPagerAdapter();
		viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager);
		// With one name, swiping would only wrap back onto the same row, so paging is turned off.
		viewPager.setPagingEnabled(!isSingle);
		viewPager.setAdapter(adapter);
		// Starting on the middle page without animation leaves a page on each side to swipe to.
		viewPager.setCurrentItem(PAGE_MIDDLE, false);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mSelectedPageIndex = position;
				if (mSelectedPageIndex == PAGE_MIDDLE) {
					setNames();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// once scrolling settles, move the cursor (wrapping around) and recenter the pager
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					// Example: with 5 rows at row 0, a swipe to the left page fails
					// moveToPrevious, and moveToLast lands on row 4.
					if (mSelectedPageIndex == PAGE_LEFT) {
						if (!cursor.moveToPrevious())
							cursor.moveToLast();
					}
					if (mSelectedPageIndex == PAGE_RIGHT) {
						if (!cursor.moveToNext())
							cursor.moveToFirst();
					}
					
					// Snapping back without animation selects the middle page again, and
					// onPageSelected then calls setNames for the new row.
					viewPager.setCurrentItem(PAGE_MIDDLE, false);
				}
			}
		});
	}

	private void setNames() {
		// setNames walks the cursor to its neighbours and must leave it back on this position
		// before returning. An empty list has no name to show.
		if (cursor.getCount() == 0) return;
		// Saved so the cursor can be put back after the neighbour lookups, and for
		// getThemeChangeIntent.
		position = cursor.getPosition();
		// A cached instance is preferred over the fresh row, so a description loaded earlier and a
		// toggled favourite flag carry over.
		Name curN = new Name(cursor);
		if (curN != null && cache.containsKey(curN.getId())) curN = cache.get(curN.getId());
		currentName = curN;

		// The cache put comes later, so this check is true only the first time a name id is shown.
		if (currentName != null && !cache.containsKey(currentName.getId())) {
			analyticsSend("ACTION", "click", currentName.getName(), currentName.getId());
		}
		getSupportActionBar().setTitle(currentName.getName());
		invalidateOptionsMenu();

		Name nextN = null;
		// Example: with 3 rows at row 2, moveToNext fails and moveToFirst gives row 0. With a
		// single row, the next and previous names are both the current one.
		if (cursor.moveToNext() || cursor.moveToFirst()) {
			nextN = new Name(cursor);
			if (nextN != null && cache.containsKey(nextN.getId())) nextN = cache.get(nextN.getId());
		}
		// The wrap may have left the cursor anywhere, so it is restored before looking up the
		// previous row.
		cursor.moveToPosition(position);
		Name prevN = null;
		if (cursor.moveToPrevious() || cursor.moveToLast()){
			prevN = new Name(cursor);
			if (prevN != null && cache.containsKey(prevN.getId())) prevN = cache.get(prevN.getId());
		}
		// Restored again because the scroll listener steps from this row.
		cursor.moveToPosition(position);

		if (currentName != null) {
			mPageModel[PAGE_LEFT].setName(prevN);
			mPageModel[PAGE_MIDDLE].setName(currentName);
			mPageModel[PAGE_RIGHT].setName(nextN);
			cache.put(currentName.getId(), currentName);

			// A request is made only when this Name has no loaded description.
			if (!currentName.isDescriptionLoaded()) {
				currentCallback = new LoaderCallback() {

					@Override
					public void onError(Exception e) {
						// Only the latest request reports. An existing description is shown
						// instead of the failure message.
						if (currentCallback == this) {
							if (Strings.isEmpty(currentName.getDescription())) 
								setText(R.id.errorMessage, getWord("connection-failed"));
							else {
								setText(R.id.description, currentName.getDescription());
							}
						}
					}

					@Override
					public void onComplete(Object object) {
						DescriptionResult result = (DescriptionResult) object;
						if (result.getDescription() != null) {
							// The result goes on screen only if it is for the name still shown; a
							// result for a name already left is only stored.
							if (result.getId() != null && result.getId().equals(currentName.getId())) {
								if (result.getDescription() != null) {
									currentName.setDescription(result.getDescription());
									currentName.setDescriptionLoaded(true);
									setText(R.id.description, currentName.getDescription());
								}
							}
							if (result.getDescription() != null) {
								// Saved and applied to the cached entry whatever name is shown, so
								// a later visit skips the request.
								getDB().saveDescription(result.getId(), result.getDescription());
								if (cache.containsKey(result.getId())) {
									Name n = cache.get(result.getId());
									n.setDescription(result.getDescription());
									n.setDescriptionLoaded(true);
								}
							}
						}
					}
				};
				getNameManager().loadDescription(currentName.getId(), currentCallback);
			}
		}
	}


	/**
	 * Unlike setNames, this clears the callback and writes the name straight into the views found
	 * by id. It makes a request only when the cache holds no description for this id, and it does
	 * not mark the description as loaded.
	 */
	private void setName(Name name) {
		position = cursor.getPosition();
		currentName = name;
		currentCallback = null;

		getSupportActionBar().setTitle(name.getName());
		invalidateOptionsMenu();

		setText(R.id.name, name.getName());
		setText(R.id.gender, genderTexts[name.getGender()]);
		setText(R.id.description, name.getDescription());
		setText(R.id.errorMessage, null);

		// A cached description is shown and the method returns without a request. An id not yet
		// cached is added before fetching.
		if (cache.containsKey(name.getId())) {
			if (cache.get(name.getId()).getDescription() != null) {
				setText(R.id.description, cache.get(name.getId()).getDescription());
				return;
			}
		} else {
			cache.put(name.getId(), name);
		}
		
		currentCallback = new LoaderCallback() {

			@Override
			public void onError(Exception e) {
				if (currentCallback == this) {
					// The failure message goes to the middle page model, and only when the name
					// has no description.
					if (Strings.isEmpty(currentName.getDescription())) 
						mPageModel[PAGE_MIDDLE].setErrorMessage(getWord("connection-failed"));
				}
			}

			@Override
			public void onComplete(Object object) {
				DescriptionResult result = (DescriptionResult) object;
				if (result.getDescription() != null) {
					if (result.getId() != null && result.getId().equals(currentName.getId())) {
						if (result.getDescription() != null) {
							currentName.setDescription(result.getDescription());
							setText(R.id.description, currentName.getDescription());
						}
					}
					if (result.getDescription() != null) {
						getDB().saveDescription(result.getId(), result.getDescription());
						if (cache.containsKey(result.getId())) {
							Name n = cache.get(result.getId());
							n.setDescription(result.getDescription());
						}
					}
				}
			}
		};
		getNameManager().loadDescription(currentName.getId(), currentCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The icon overlay style depends on whether the split action bar is narrow.
		int menuStyle = R.attr.menuItemsOverlayStyle;
		if (!getResources().getBoolean(
				R.bool.abs__split_action_bar_is_narrow)) {
			menuStyle = R.attr.nonSplitMenuItemsOverlayStyle;
		}
		Drawable prevDr = new OverlayDrawable(R.drawable.ic_prev, menuStyle, this);
		Drawable nextDr = new OverlayDrawable(R.drawable.ic_next, menuStyle, this);
		favouriteDr = new OverlayDrawable(R.drawable.ic_favourite, menuStyle, this);
		notFavouriteDr = new OverlayDrawable(R.drawable.ic_not_favourite, menuStyle, this);
		Drawable shareDr = new OverlayDrawable(R.drawable.ic_share, menuStyle, this);

		// Item ids 1 to 4 are matched in onOptionsItemSelected, and onPrepareOptionsMenu looks up
		// id 3.
		menu.add(Menu.NONE, 1, 1, getWord("previous")).setIcon(prevDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 2, 2, getWord("next")).setIcon(nextDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 3, 3, getWord("favorite")).setIcon(favouriteDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, 4, 4, getWord("share")).setIcon(shareDr).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs after each invalidateOptionsMenu, so the favourite icon and title follow
		// currentName. With no current name it shows the not-favourite state.
		MenuItem item = menu.findItem(3);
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
		// Items are handled only when the superclass did not take them, and the method returns
		// true either way.
		if (!super.onOptionsItemSelected(item)) {
			switch (item.getItemId()) {
			case 1:
				prevName();
				break;
			case 2:
				nextName();
				break;
			case 3:
				toggleFavourite();
				break;
			case 4:
				share();
				break;
			case android.R.id.home:
			case R.id.abs__home:
				finish();
				break;
			}
		}
		return true;
	}

	private void share() {
		if (currentName == null) return;
		analyticsSend("ACTION", "share name", currentName.getName(), 0L);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The shared text is blank lines, the name, ": description" when there is one, and then a
		// store link built from the package name.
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
			// Flips the flag on the shown Name, which is the cached instance after setNames, and
			// then stores it so the list and later visits agree.
			currentName.setFavourite(!currentName.isFavourite());
			getDB().setFavourite(currentName.getId(), currentName.isFavourite());
			invalidateOptionsMenu();
			analyticsSend("ACTION", currentName.isFavourite()? "favorite" : "unfavorite", currentName.getName(), 0L);
		}
	}

	private void nextName() {
		// Moving the pager is enough, because the scroll listener steps the cursor once scrolling
		// is idle.
		if (!isSingle) {
			viewPager.setCurrentItem(PAGE_RIGHT);
		}
	}

	private void prevName() {
		if (!isSingle) {
			viewPager.setCurrentItem(PAGE_LEFT);
		}
	}

	/**
	 * Created on first use and reused for every description request.
	 */
	private NameManager getNameManager() {
		if (nameManager == null) {
			nameManager = new NameManager(this);
		}
		return nameManager;
	}

	private class MyPagerAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE marks every page view as stale when the data set changes, so pages are
			// built again.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Three fixed pages for the previous, current and next names.
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each new view is bound to its page model. Building the middle page calls setNames,
			// which shows the first name at startup.
			View v = mInflater.inflate(R.layout.name_description, null);
			PageModel currentPage = mPageModel[position];
			currentPage.setLayout(v);
			container.addView(v);

			if (position == PAGE_MIDDLE) {
				setNames();
			}

			return v;
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}

	}

	/**
	 * Holds the views of one page and the Name it shows. A name set before the layout exists is
	 * kept, and setLayout applies it.
	 */
	private class PageModel {
		private TextView nameTextView;
		private TextView genderTextView;
		private TextView descriptionTextView;
		private TextView errorMessageTextView;
		private Name name;

		public PageModel() {
		}

		public void setLayout(View v) {
			nameTextView = (TextView) v.findViewById(R.id.name);
			genderTextView = (TextView) v.findViewById(R.id.gender);
			descriptionTextView = (TextView) v.findViewById(R.id.description);
			descriptionTextView.setMovementMethod(new ScrollingMovementMethod());
			errorMessageTextView = (TextView) v.findViewById(R.id.errorMessage);
			setName(name);
		}

		/**
		 * A null name leaves the views as they are. Before setLayout the views are null, so the
		 * name is only stored.
		 */
		private void setName(Name name) {
			this.name = name;
			if (name != null) {
				if (nameTextView != null 
						&& genderTextView != null
						&& descriptionTextView != null) {
					nameTextView.setText(name.getName());
					genderTextView.setText(genderTexts[name.getGender()]);
					if (Strings.isNotEmpty(name.getDescription())) 
						descriptionTextView.setText(name.getDescription());
					else
						descriptionTextView.setText(null);

					// Scrolls back to the top so a newly shown description starts at its
					// beginning.
					descriptionTextView.scrollTo(0, 0);
					setErrorMessage(null);
				}
			}
		}

		private void setErrorMessage(String errorMessage) {
			if (errorMessageTextView != null) errorMessageTextView.setText(errorMessage);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor opened in onCreate is closed here.
		cursor.close();
	}

	@Override
	protected Intent getThemeChangeIntent() {
		// Recreates this screen with the same list source, row, gender and search text.
		Intent intent = new Intent(this, DescriptionActivity.class);
		intent.putExtra("TYPE", type);
		intent.putExtra("POSITION", position);
		intent.putExtra("GENDER", gender);
		intent.putExtra("SEARCH_TEXT", searchText);
		return intent;
	}


}
