/*
 * Supplies the row views for the alphabet-sectioned cursor adapter that it extends: separator
 * views that show a section object, and name rows that show the cursor's "name" column. Both kinds
 * of view store a ViewHolder in their tag when created, so the bind methods reach their single
 * TextView without another lookup.
 */
package com.miletro.ismlar.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gartavan.adapter.widget.AlphabetCursorSectionAdapter;
import com.miletro.ismlar.R;

public class NAdapter extends AlphabetCursorSectionAdapter {

	private LayoutInflater inflater;

	public NAdapter(Context context, Cursor c, SectionIndexer indexer) {
		// Passes the "name" column and the section indexer up to the sectioned superclass.
		super(context, c, "name", indexer);
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	protected void bindSeparatorView(final View v, final Context context, final Object o) {
		final ViewHolder holder = (ViewHolder) v.getTag();
		// The section object is shown through String.valueOf, so a null section shows as "null".
		holder.nameTextView.setText(String.valueOf(o));
	}

	@Override
	protected View newSeparatorView(final Context context, final Object o, final ViewGroup parent) {
		View v = this.inflater.inflate(R.layout.name_section_header, parent, false);
		final ViewHolder holder = new ViewHolder();
		// The header's TextView goes into the same nameTextView slot used by name rows, so one
		// holder type serves both layouts.
		holder.nameTextView = (TextView) v.findViewById(R.id.sectionHeader);
		v.setTag(holder);
		return v;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		View v = this.inflater.inflate(R.layout.name_row, viewGroup, false);
		final ViewHolder holder = new ViewHolder();

		holder.nameTextView = (TextView) v.findViewById(R.id.name);
		v.setTag(holder);

		return v;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		// The column index is looked up by name on every bind, so the cursor must contain a "name"
		// column.
		holder.nameTextView.setText(cursor.getString(cursor.getColumnIndex("name")));
	}

	class ViewHolder {
		TextView nameTextView;
	}

}
