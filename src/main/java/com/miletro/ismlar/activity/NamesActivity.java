/*
 * Main names screen: tabbed lists of names (all, male, female, plus a both-gender tab when the
 * database has such names), a navigation drawer and a search field in the action bar. Search text
 * goes through NamePagerAdapter to every NameFragment, and closing the search resets them all. The
 * selected tab is kept in gender and passed to RandomActivity, DescriptionActivity and the
 * theme-change recreation. When LanguagesActivity has set RESTART_REQUIRED, onResume replaces this
 * activity with a fresh instance, so the new language is shown.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.sherlock.navigationdrawer.compat.SherlockActionBarDrawerToggle;
import com.miletro.ismlar.R;
import com.miletro.ismlar.fragment.NameFragment;
import com.miletro.ismlar.util.C;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class NamesActivity extends BaseActivity {


    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private SherlockActionBarDrawerToggle mDrawerToggle;
    private NamePagerAdapter adapter;
    private SearchView searchView;
    /**
     * Set while a non-empty query is active; onNameClick reads it to decide whether to send the
     * search text on.
     */
    private boolean isSearch = false;
    private String searchText;
    /**
     * Index of the selected tab (0 to 3). It comes from the GENDER extra and is updated when a tab
     * is selected.
     */
    private int gender = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.names_activity);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The Night theme picks a different drawer icon, as it does the search icon below.
        final int drawerIconRes = getCurrentTheme() == DARK ? R.drawable.ic_navigation_drawer
                : R.drawable.ic_drawer;

        // The closed callback does nothing. Opening the drawer clears and collapses any open
        // search.
        mDrawerToggle = new SherlockActionBarDrawerToggle(this, mDrawerLayout, drawerIconRes, R.string.drawer_open,
                R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // searchView is built in onCreateOptionsMenu, not here.
                if (!searchView.isIconified()) {
                    searchView.setQuery("", false);
                    searchView.setIconified(true);
                }
            }
        };

        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        getSupportActionBar().setTitle(getWord("names"));

        // The order here fixes positions 0 to 3 in DrawerItemClickListener.
        String[] menu = {getWord("random"), getWord("favorites"), getWord("languages"), getWord("about")};

        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.left_menu_item, menu));

        // Missing extra gives 0, the first tab.
        gender = getIntent().getIntExtra("GENDER", 0);

        // Pager setup is posted to run 100 ms later on the main thread, after onCreate returns.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                initNames();

            }
        }, 100);

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        int searchIcon;

        if (getCurrentTheme() == DARK)
            searchIcon = R.drawable.ic_action_search_dark;
        else
            searchIcon = R.drawable.ic_action_search_light;


        int hintTextColor = getResources().getColor(R.color.search_text_hint_blue);

        // Reaches into ActionBarSherlock's internal search views by id. Any failure, such as a
        // missing view, is printed and ignored, so the menu still prepares.
        try {


            ImageView searchButton = (ImageView) searchView.findViewById(R.id.abs__search_button);
            searchButton.setImageResource(searchIcon);

            TextView searchTextView = (TextView) searchView
                    .findViewById(R.id.abs__search_src_text);
            searchTextView.setHintTextColor(hintTextColor);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only closes the drawer; the caller picks the screen to open.
     */
    private void selectItem(int position) {
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
            Intent intent;
            // Each position maps to one entry of the menu array, in the same order.
            if (position == 0) {
                analyticsSend("PAGE", "click", "Random", 0L);
                intent = new Intent(getApplicationContext(), RandomActivity.class);
                // The random screen opens for the tab currently selected.
                intent.putExtra("GENDER", gender);
                startActivity(intent);
            }
            if (position == 1) {
                analyticsSend("PAGE", "click", "Favorite names", 0L);
                intent = new Intent(getApplicationContext(), FavouriteActivity.class);
                startActivity(intent);
            }
            if (position == 2) {
                analyticsSend("PAGE", "click", "Languages", 0L);
                intent = new Intent(getApplicationContext(), LanguagesActivity.class);
                // IS_START false makes LanguagesActivity finish back to this screen and flag a
                // restart, instead of opening a second NamesActivity.
                intent.putExtra("IS_START", false);
                startActivity(intent);
            }
            if (position == 3) {
                analyticsSend("PAGE", "click", "About", 0L);
                intent = new Intent(getApplicationContext(), AboutActivity.class);
                startActivity(intent);
            }
        }
    }

    private void initNames() {
        adapter = new NamePagerAdapter();
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // A limit of 5 is at least the tab count minus one, so the pager keeps every tab's page
        // alive.
        pager.setOffscreenPageLimit(5);

        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator) findViewById(R.id.pagerIndicator);
        indicator.setViewPager(pager);
        indicator.notifyDataSetChanged();
        indicator.setVisibility(View.VISIBLE);

        // Opens on the tab passed in the intent.
        indicator.setCurrentItem(gender);

        // Set on the indicator, which passes page events on from the pager it is bound to.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps gender in step with the visible tab for later intents.
                gender = position;
                switch (position) {
                    case 0:
                        analyticsSend("TAB", "click", "All names", 0L);
                        break;
                    case 1:
                        analyticsSend("TAB", "click", "Male names", 0L);
                        break;
                    case 2:
                        analyticsSend("TAB", "click", "Female names", 0L);
                        break;
                    case 3:
                        analyticsSend("TAB", "click", "Both names", 0L);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // Built in code each time the menu is created, with all its listeners attached here.
        searchView = new SearchView(getSupportActionBar().getThemedContext());
        searchView.setQueryHint(getWord("search"));
        searchView.setIconified(true);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                    mDrawerLayout.closeDrawer(mDrawerList);
                }

                // The drawer icon is hidden while searching, so the home button closes the search
                // instead of the drawer (see onOptionsItemSelected).
                mDrawerToggle.setDrawerIndicatorEnabled(false);
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                String s = newText.trim();
                // A whitespace-only or empty query changes nothing. For example, typing "a" then
                // deleting it keeps results filtered by "a" with isSearch true until the search is
                // closed.
                if (s.length() >= 1) {
                    searchText = s;
                    isSearch = true;
                    refreshNames(s);
                }
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing clears the search state, brings back the drawer icon, resets every tab's
                // list and hides the keyboard.
                isSearch = false;
                searchText = null;
                mDrawerToggle.setDrawerIndicatorEnabled(true);
                resetNames();
                invalidateOptionsMenu();
                searchView.clearFocus();
                hideKeyboard(searchView.getWindowToken());
                return false;
            }
        });

        // The menu item id 1 and order 1 are set here; the action view carries the search field.
        MenuItem searchItem = menu.add(0, 1, 1, "Search").setActionView(searchView);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * This hook is called whenever an item in your options menu is selected.
     *
     * @return False allows normal menu processing to proceed, true consumes it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true whatever happens, so every item counts as handled.
        boolean ret = super.onOptionsItemSelected(item);

        if (!ret) {
            switch (item.getItemId()) {
                case android.R.id.home:
                case R.id.abs__home:
                    // With search collapsed, home toggles the drawer; with search open, it clears
                    // and collapses the search and brings back the drawer icon.
                    if (searchView.isIconified()) {
                        if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                            mDrawerLayout.closeDrawer(mDrawerList);
                        } else {
                            mDrawerLayout.openDrawer(mDrawerList);

                        }
                    } else {
                        searchView.setQuery("", false);
                        searchView.setIconified(true);
                        mDrawerToggle.setDrawerIndicatorEnabled(true);
                    }
            }
        }

        return true;
    }

    private void refreshNames(String search) {
        adapter.onSearchTextChanged(search);
    }

    private void resetNames() {
        adapter.resetNames();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first and leaves the screen only when search is collapsed.
        if (searchView != null && !searchView.isIconified()) {
            searchView.setQuery("", false);
            searchView.setIconified(true);

            mDrawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A one-time flag, cleared before restarting, so the new instance does not restart again.
        if (getPreferences().getBoolean("RESTART_REQUIRED")) {
            getPreferences().save("RESTART_REQUIRED", false);
            finish();
            // The screen is rebuilt from scratch, so it opens on the newly chosen language.
            startActivity(new Intent(this, NamesActivity.class));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Holds one NameFragment per tab, where list index equals tab position. A fourth fragment is
     * added only when the database has both-gender names, so getCount is 3 or 4.
     */
    class NamePagerAdapter extends FragmentPagerAdapter {

        private List<NameFragment> fragments = new ArrayList<NameFragment>(3);

        NamePagerAdapter() {
            super(getSupportFragmentManager());
            fragments.add(new NameFragment());
            // Each constructor argument matches the tab position; the first tab uses the
            // no-argument constructor.
            fragments.add(new NameFragment(1));
            fragments.add(new NameFragment(2));
            if (getDB().hasBothGenderNames()) {
                fragments.add(new NameFragment(3));
            }
        }

        @Override
        public Fragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the pager hands back the restored fragment, which then stands in
            // for the new one.
            NameFragment nf = (NameFragment) super.instantiateItem(container, position);
            // Storing the returned fragment means search and reset calls reach the fragments
            // actually on screen.
            fragments.set(position, nf);
            return nf;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Four titles in tab order. The pager asks only for positions below getCount, so the
            // fourth is used only when that tab exists.
            String[] titles = new String[]{getWord("all-names"), getWord("male-names"), getWord("female-names"),
                    getWord("both-names")};

            return titles[position];
        }

        public void onSearchTextChanged(String text) {
            // Every tab is updated, not only the visible one.
            for (NameFragment nf : fragments) {
                nf.onSearchTextChanged(text);
            }
        }

        public void resetNames() {
            for (NameFragment nf : fragments) {
                nf.resetNames();
            }
        }
    }

    /**
     * Opens the detail screen for a clicked name, passing along enough state for the same list to
     * be rebuilt.
     */
    public void onNameClick(int position) {
        Intent intent = new Intent(this, DescriptionActivity.class);
        // Position, tab and search text together let DescriptionActivity rebuild the same list.
        // TYPE SEARCH is sent only while a search is active.
        intent.putExtra("POSITION", position);
        intent.putExtra("GENDER", gender);

        if (isSearch) {
            intent.putExtra("TYPE", C.SEARCH);
            intent.putExtra("SEARCH_TEXT", searchText);
        }

        startActivity(intent);
    }

    @Override
    protected Intent getThemeChangeIntent() {
        // Recreation reopens on the current tab; an active search is not carried over.
        Intent intent = new Intent(this, NamesActivity.class);
        intent.putExtra("GENDER", gender);
        return intent;
    }
}
