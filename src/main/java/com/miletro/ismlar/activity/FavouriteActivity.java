/*
 * Shows the favourite names from the database in a list, with an empty-text view for when there
 * are none, and reloads them on every resume. A tap starts DescriptionActivity with the favourites
 * type and the tapped list position. That lets the description step through the same rows the list
 * shows.
 */
package com.miletro.ismlar.activity;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.miletro.ismlar.R;
import com.miletro.ismlar.adapter.SimpleNameAdapter;
import com.miletro.ismlar.util.C;

/**
 * Lists the favourite names; a tap opens DescriptionActivity on the favourites list (TYPE
 * FAVOURITE).
 */
public class FavouriteActivity extends BaseActivity {

	private ListView listView;
	private SimpleNameAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.favourite_activity);
		getSupportActionBar().setTitle(getWord("favorites"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setText(R.id.emptyText, getWord("no-favorites"));
		listView = (ListView) findViewById(R.id.listView);
		listView.setEmptyView(findViewById(R.id.emptyText));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows match the cursor DescriptionActivity reads for TYPE FAVOURITE.
				Intent intent = new Intent(FavouriteActivity.this, DescriptionActivity.class);
				intent.putExtra("TYPE", C.FAVOURITE);
				// The list row equals the cursor row, because SimpleNameAdapter adds no separator
				// rows.
				intent.putExtra("POSITION", position);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again, so a name unfavourited in the description is gone on return.
		Cursor cursor = getDB().getFavouriteNames();
		// The adapter is made on the first resume, after onCreate has found the list. Later
		// resumes swap in the fresh cursor, and changeCursor closes the old one.
		if (adapter == null) {
			adapter = new SimpleNameAdapter(this, cursor);
			listView.setAdapter(adapter);
		} else {
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
		return new Intent(this, FavouriteActivity.class);
	}
}
