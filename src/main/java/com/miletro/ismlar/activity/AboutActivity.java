/*
 * Fills the about layout with the app-name string and the package's version name, under a title
 * taken from the "about" word.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.actionbarsherlock.view.MenuItem;
import com.miletro.ismlar.R;

/**
 * Shows the app's name and the version name from the manifest.
 */
public class AboutActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		getSupportActionBar().setTitle(getWord("about"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setText(R.id.name, getString(R.string.app_name));
		try {
			// If the package lookup fails, the version view keeps whatever text the layout gives
			// it.
			setText(R.id.version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home button finishes the screen, under either the platform id or
		// ActionBarSherlock's; every item is reported as handled.
		if (!super.onOptionsItemSelected(item)) {
			if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.abs__home) {
				finish();
			}
		}
		return true;
	}

	@Override
	protected Intent getThemeChangeIntent() {
		// The intent that starts this same screen again when the theme changes.
		return new Intent(this, AboutActivity.class);
	}
}
