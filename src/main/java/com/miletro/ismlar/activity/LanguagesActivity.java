/*
 * Lets the user choose the language whose names the app shows, then hands off to NamesActivity.
 * onCreate either goes straight to the names when a language is already stored at launch, or shows
 * the language list, fetched from the network or read from JSON cached in preferences. Picking a
 * language first stores DB_NAME and CURRENT_LANGUAGE_ID and writes its translations. It then
 * downloads, inserts and indexes the names, sets LOADED_<code> and opens the names screen. While
 * the list is visible, two pager pages cycle through every language's "welcome" translation on a
 * timer.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gartavan.util.Strings;
import com.miletro.ismlar.R;
import com.miletro.ismlar.api.Json;
import com.miletro.ismlar.api.LanguageResult;
import com.miletro.ismlar.api.LoaderCallback;
import com.miletro.ismlar.api.NamesResult;
import com.miletro.ismlar.db.DBCallback;
import com.miletro.ismlar.manager.LanguageManager;
import com.miletro.ismlar.manager.NameManager;
import com.miletro.ismlar.model.Language;
import com.miletro.ismlar.model.Name;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LanguagesActivity extends BaseActivity {

    /**
     * True when shown at app launch. False when opened from the names drawer, where openNames sets
     * RESTART_REQUIRED instead of starting a new NamesActivity.
     */
    private boolean isStart = true;

    /**
     * True means the list is read from the preferences cache rather than fetched. It is passed on
     * through getThemeChangeIntent, so a recreated screen reuses the cache.
     */
    private boolean mLanguageLoaded = true;

    /**
     * Language id stored when the screen was created. It marks the ticked row and is restored if a
     * download fails with nothing cached. onCreate treats -1 as no language chosen yet.
     */
    private int currentLanguageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //remove old prefs
        try {
            // Runs before super.onCreate: preferences with a VERSION below 208 are wiped once. Any
            // exception while reading or clearing is swallowed, and startup goes on.
            int currentVersion = getPreferences().getInt("VERSION");

            if (currentVersion < 208) {

                getPreferences().clear();
                // Stamped after the clear, so later launches skip the wipe.
                getPreferences().save("VERSION", 208);

            }
        } catch (Exception e) {
        }

        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getWord("languages"));

        currentLanguageId = getPreferences().getInt("CURRENT_LANGUAGE_ID");

        // Defaults to true, so a launch with no extras counts as the start screen.
        isStart = getIntent().getBooleanExtra("IS_START", true);
        mLanguageLoaded = getIntent().getBooleanExtra("LANGUAGES_LOADED", false);

        boolean loadLanguages = true;

        // At launch with a language already stored, no layout is set; openNames starts
        // NamesActivity and finishes this one.
        if (isStart) {
            if (currentLanguageId != -1) {
                loadLanguages = false;
                openNames();
            }
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (loadLanguages) {
            setContentView(R.layout.languages_activity);

            if (!mLanguageLoaded) {
                loadLanguages();
            } else {
                showLanguagesFromCache();
            }
        }

    }

    private void loadLanguages() {
        showProgress();
        new LanguageManager(this).loadLanguages(new LoaderCallback() {
            @Override
            public void onComplete(Object object) {
                hideProgress();
                LanguageResult res = (LanguageResult) object;

                // The raw result is cached as JSON, so showLanguagesFromCache can use it after a
                // later network failure or a theme recreation.
                getPreferences().save("LANGUAGES", res.toJson());
                mLanguageLoaded = true;
                onLanguagesLoad(res.getLanguages());
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                // On a network failure the cached list is shown if it parses. The error is
                // reported only when there is no usable cache.
                final boolean loaded = showLanguagesFromCache();
                if (!loaded) {
                    processError(e);
                }
            }
        });
    }

    private boolean showLanguagesFromCache() {
        String json = getPreferences().getString("LANGUAGES");

        LanguageResult res = null;

        try {
            // Missing or unparsable JSON leaves res null, and the method then returns false.
            res = (LanguageResult) Json.getFromJson(json, LanguageResult.class);
        } catch (Exception ignored) {
        }

        boolean loaded = false;

        if (res != null) {
            onLanguagesLoad(res.getLanguages());
            loaded = true;
        }

        return loaded;
    }

    private void onLanguagesLoad(final List<Language> languages) {

        LanguageAdapter adapter = new LanguageAdapter(languages);
        final ListView listView = (ListView) findViewById(R.id.listView);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Language lng = (Language) listView.getItemAtPosition(position);
                analyticsSend("ACTION", "click", lng.getTitle(), 0L);
                loadName(lng);
            }
        });
        initWelcomeTexts(languages);
    }

    private void loadName(final Language language) {
        // Each language has its own database file named from its code; for example, code ab gives
        // ab.db.
        String dbFileName = language.getCode() + ".db";

        // These are saved before the download starts, so the words go to the new language's
        // database. A failed download with no names loaded earlier puts the previous ones back.
        final String previousDbFileName = getPreferences().getString("DB_NAME");
        getPreferences().save("DB_NAME", dbFileName);
        getPreferences().save("CURRENT_LANGUAGE_ID", language.getId());

        updateLanguage();
        // Goes into the database selected just above, not the previous language's.
        getDB().saveWords(language.getTranslations());

        showProgress();
        new NameManager(this).loadNames(language.getId(), new LoaderCallback() {
            @Override
            public void onComplete(Object object) {
                hideProgress();
                NamesResult result = (NamesResult) object;
                saveNames(language, result.getNames());
            }

            @Override
            public void onError(Exception e) {
                hideProgress();
                // LOADED_<code> is set only by indexNames after a full insert and index. So when
                // it is true, the names already on disk are used and the download failure is not
                // reported.
                boolean isNameLoaded = getPreferences().getBoolean("LOADED_" + language.getCode());
                if (isNameLoaded) {
                    String dbFileName = language.getCode() + ".db";

                    getPreferences().save("DB_NAME", dbFileName);
                    getPreferences().save("CURRENT_LANGUAGE_ID", language.getId());

                    openNames();

                } else {
                    // Puts back the file name read before this pick and the id stored at creation,
                    // so the earlier language stays in use.
                    getPreferences().save("DB_NAME", previousDbFileName);
                    getPreferences().save("CURRENT_LANGUAGE_ID", currentLanguageId);
                    processError(e);
                }
            }
        });
    }

    private void saveNames(final Language language, List<Name> names) {
        // The progress stays up through the insert and the chained indexing, and hideProgress runs
        // only when indexing completes.
        showProgress(getWord("saving"));

        getDB().insertNames(names, new DBCallback() {
            @Override
            public void onComplete() {
                indexNames(language);
            }
        });
    }

    private void indexNames(final Language language) {

        getDB().indexNames(new DBCallback() {
            @Override
            public void onComplete() {
                hideProgress();

                // Set only once indexing has finished, so an interrupted load is never treated as
                // complete by the offline path in loadName.
                getPreferences().save("LOADED_" + language.getCode(), true);

                String dbFileName = language.getCode() + ".db";

                // Same values as loadName stored, written again once the names are complete.
                getPreferences().save("DB_NAME", dbFileName);
                getPreferences().save("CURRENT_LANGUAGE_ID", language.getId());
                openNames();
            }
        });
    }

    private void openNames() {
        // Opened from the drawer, NamesActivity already sits below this screen; the flag makes its
        // onResume restart it with the new language.
        if (isStart) {
            startActivity(new Intent(getApplicationContext(), NamesActivity.class));
        } else {
            getPreferences().save("RESTART_REQUIRED", true);
        }

        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true whatever happens, so every item counts as handled here.
        boolean ret = super.onOptionsItemSelected(item);

        if (!ret) {
            // Both the platform home id and the ActionBarSherlock home id are checked.
            if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.abs__home) {
                finish();
            }
        }

        return true;
    }

    /**
     * Row text comes from ArrayAdapter, which puts each Language's toString into R.id.title;
     * getView adds the tick icon.
     */
    private class LanguageAdapter extends ArrayAdapter<Language> {
        private LanguageAdapter(List<Language> objects) {
            super(LanguagesActivity.this, R.layout.language_item, R.id.title, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);

            final Language lng = getItem(position);

            // Compares against the id stored at creation, so the tick marks the language that was
            // current when the screen opened.
            v.findViewById(R.id.acceptIcon).setVisibility(lng.getId().intValue() == currentLanguageId ? View.VISIBLE : View.GONE);

            return v;
        }
    }

    @Override
    protected Intent getThemeChangeIntent() {
        // The recreated screen keeps its start mode and whether the cached list can be used.
        final Intent intent = new Intent(this, LanguagesActivity.class);
        intent.putExtra("IS_START", isStart);
        intent.putExtra("LANGUAGES_LOADED", mLanguageLoaded);
        return intent;
    }

    // Welcome words


    private ViewPager viewPager;

    /**
     * Index of the text on page 0. The timer thread advances it, wrapping to 0 past the last text.
     */
    private int currentTextIndex;
    /**
     * Filled in list order from each language's "welcome" translation; null or empty texts are
     * skipped.
     */
    private List<String> welcomeTexts = new ArrayList<String>(15);
    private Timer timer;

    /**
     * Collects the welcome texts and sets up the two-page carousel. It returns early, with no
     * pager adapter or timer, when there are no languages or no texts.
     */
    private void initWelcomeTexts(List<Language> languages) {
        if (languages == null || languages.size() == 0) {
            return;
        }

        for (Language language : languages) {
            if (language == null || language.getTranslations() == null) {
                continue;
            }

            String key = "welcome";

            if (language.getTranslations().containsKey(key)) {
                String txt = language.getTranslations().get(key);
                if (Strings.isNotEmpty(txt)) {
                    welcomeTexts.add(txt);
                }
            }
        }

        if (welcomeTexts.size() == 0) {
            return;
        }

        if (welcomeTexts.size() > 0) {
            // Page 0 holds the current text and page 1 the next one.
            mPageModel[0].setWelcomeText(welcomeTexts.get(0));

            if (welcomeTexts.size() > 1) {
                mPageModel[1].setWelcomeText(welcomeTexts.get(1));
            }
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new MyPagerAdapter());

        // Carousel: the timer scrolls to page 1. Once idle, the pager jumps back to page 0 without
        // animation, which selects page 0 and rewrites both pages with the new current and next
        // texts.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    invalidateWelcomeTexts();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    viewPager.setCurrentItem(0, false);
                }
            }
        });

        // With one text there is nothing to rotate, so no timer is made.
        if (welcomeTexts.size() >= 2) {
            timer = new Timer();
            // First tick after 4 s, then every 4 s. The task runs on the Timer's own thread, so
            // only the pager call is posted to the UI thread.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Advanced before the scroll, so invalidateWelcomeTexts reads the new index
                    // when page 0 is selected again. With 3 texts, index 2 becomes 3 and wraps to
                    // 0.
                    currentTextIndex++;
                    if (currentTextIndex >= welcomeTexts.size()) {
                        currentTextIndex = 0;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.setCurrentItem(1);
                        }
                    });
                }
            }, 4000, 4000);
        }
    }

    /**
     * With texts A, B and C and index 2, page 0 shows C and page 1 wraps to A.
     */
    private void invalidateWelcomeTexts() {
        if (welcomeTexts == null || welcomeTexts.size() == 0) {
            return;
        }

        final String currentText = welcomeTexts.get(currentTextIndex);

        int nextIndex = currentTextIndex + 1;
        if (nextIndex >= welcomeTexts.size()) {
            nextIndex = 0;
        }
        final String nextText = welcomeTexts.get(nextIndex);

        mPageModel[0].setWelcomeText(currentText);
        mPageModel[1].setWelcomeText(nextText);
    }

    /**
     * Two models, one per pager page. A text set before its page is inflated is kept and applied
     * in setLayout.
     */
    PageModel[] mPageModel = new PageModel[]{new PageModel(), new PageModel()};

    private class PageModel {

        private TextView welcomeTextView;

        String text;

        public PageModel() {
        }

        public void setLayout(final View v) {
            welcomeTextView = (TextView) v.findViewById(R.id.welcomeText);
            setWelcomeText(text);
        }

        private void setWelcomeText(final String text) {
            // The text is kept even while no view is attached yet.
            this.text = text;

            if (welcomeTextView != null) {
                welcomeTextView.setText(text);
            }
        }

    }

    private class MyPagerAdapter extends PagerAdapter {

        LayoutInflater mInflater;

        public MyPagerAdapter() {
            this.mInflater = getLayoutInflater();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as changed and rebuild it when the
            // data set changes.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated with no parent, then added to the container by hand.
            View v = this.mInflater.inflate(R.layout.welcome_text_item, null);
            final PageModel currentPage = mPageModel[position];
            currentPage.setLayout(v);
            container.addView(v);

            return v;
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the repeating task, so it no longer posts scrolls once the activity is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }
}
