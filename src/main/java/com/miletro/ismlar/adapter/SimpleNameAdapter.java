/*
 * Binds each cursor row's "name" column to the single TextView of name_row, caching that view in a
 * holder stored as the row's tag. Fast-scroll sections come from an AlphabetIndexer built once
 * over the cursor given to the constructor.
 */
package com.miletro.ismlar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.miletro.ismlar.R;

/**
 * Cursor adapter for names with an alphabetical fast-scroll index over the "name" column.
 */
public class SimpleNameAdapter extends CursorAdapter implements SectionIndexer {

	private AlphabetIndexer mIndexer;
	private LayoutInflater inflater;
	/**
	 * '#' comes first so entries that do not start with A–Z get their own leading section.
	 */
	private String mSections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private Cursor cursor;

	public SimpleNameAdapter(Context context, Cursor c) {
		// The cursor must be non-null with a "name" column, because the indexer is built from it
		// right away.
		super(context, c, false);

		this.inflater = LayoutInflater.from(context);
		this.cursor = c;

		// AlphabetIndexer searches the cursor for the first row of each letter, so the rows must
		// be sorted by name.
		mIndexer = new AlphabetIndexer(cursor, cursor.getColumnIndex("name"), mSections);
	}

	@Override
	public Object[] getSections() {
		return mIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int section) {
		// Returns the cursor row of the first name at or after the section's letter; with no added
		// rows, that is also the list row.
		return mIndexer.getPositionForSection(section);
	}

	@Override
	public int getSectionForPosition(int position) {
		// Every position maps to section 0.
		return 0;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		// Inflating with attachToRoot false takes layout params from the parent but leaves adding
		// the row to ListView.
		return inflater.inflate(R.layout.name_row, viewGroup, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		Holder h;
		// newView does not set a tag, so the holder is created on first bind and reused
		// afterwards.
		if (view.getTag() == null) {
			h = new Holder();
			h.name = (TextView) view.findViewById(R.id.name);
			view.setTag(h);
		} else {
			h = (Holder) view.getTag();
		}

		h.name.setText(cursor.getString(cursor.getColumnIndex("name")));
	}

	static class Holder {
		/**
		 * Holds the row's TextView so findViewById runs once per row view rather than on every
		 * bind.
		 */
		TextView name;
	}
}
