/*
 * Builds one ascending array of separator rows in the constructor and answers every row question
 * from it. Each row-based method first asks getSeparatorIndex whether the row is a separator.
 * Separator rows are answered from the sections array and the two abstract separator hooks. Item
 * rows are shifted back to their cursor row and handed to CursorAdapter. The same array answers
 * the fast-scroll calls, so the scroller and the separators always agree.
 */
package com.gartavan.adapter.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * A cursor adapter that puts a separator row before the first cursor row of each section the
 * indexer gives. List rows are therefore cursor rows plus separators; getRealItemPosition maps a
 * list row back to its cursor row. As a SectionIndexer it answers in list rows, for fast scroll.
 * Without an indexer there are no separators. The cursor must be sorted by sortedColumn, the
 * order the indexer's positions were taken in.
 */
public abstract class AlphabetCursorSectionAdapter extends CursorAdapter implements SectionIndexer {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	private Context context;
	private Object[] sections = new Object[0];
	/**
	 * List row of each section's separator, ascending.
	 */
	private int[] separatorRows = new int[0];

	public AlphabetCursorSectionAdapter(Context context, Cursor c, String sortedColumn, SectionIndexer indexer) {
		super(context, c, false);
		this.context = context;
		if (indexer != null) {
			sections = indexer.getSections();
			separatorRows = new int[sections.length];
			for (int i = 0; i < sections.length; i++) {
				// Adding i counts the separators already placed above, so sections starting at
				// cursor rows 0, 3 and 5 get separators at list rows 0, 4 and 7. The rows stay
				// strictly ascending, as the binary search needs, whenever the indexer's positions
				// never decrease.
				separatorRows[i] = indexer.getPositionForSection(i) + i;
			}
		}
	}

	protected abstract View newSeparatorView(Context context, Object section, ViewGroup parent);

	protected abstract void bindSeparatorView(View v, Context context, Object section);

	/**
	 * The section whose separator is at the list row, or a negative number for an item row.
	 */
	private int getSeparatorIndex(int listPosition) {
		return Arrays.binarySearch(separatorRows, listPosition);
	}

	/**
	 * The cursor row shown at a list row: the row less the separators at or above it.
	 */
	public int getRealItemPosition(int listPosition) {
		int index = getSeparatorIndex(listPosition);
		// For an item row the search returns minus the insertion point minus one, and the
		// insertion point is the number of separators above the row. With separators at 0, 4 and
		// 7, row 5 gives -3, so 2 is subtracted and cursor row 3 is shown.
		return listPosition - (index >= 0 ? index + 1 : -(index + 1));
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// An empty cursor gives no rows at all rather than bare separators, so the list's empty
		// view can show.
		return count == 0 ? 0 : count + separatorRows.length;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return getSeparatorIndex(position) >= 0 ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Once separators exist, ListView must ask isEnabled for each row, which keeps separators
		// from being clicked.
		return separatorRows.length == 0;
	}

	@Override
	public boolean isEnabled(int position) {
		return getSeparatorIndex(position) < 0;
	}

	@Override
	public Object getItem(int position) {
		int section = getSeparatorIndex(position);
		return section >= 0 ? sections[section] : super.getItem(getRealItemPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return getSeparatorIndex(position) >= 0 ? -1 : super.getItemId(getRealItemPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSeparatorIndex(position);
		if (section < 0) {
			return super.getView(getRealItemPosition(position), convertView, parent);
		}
		// convertView can only be a separator view here, because getItemViewType keeps separators
		// and items in separate recycling pools.
		View v = convertView != null ? convertView : newSeparatorView(context, sections[section], parent);
		bindSeparatorView(v, context, sections[section]);
		return v;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

	@Override
	public int getPositionForSection(int section) {
		if (separatorRows.length == 0) {
			return 0;
		}
		// A section out of range is clamped to the first or last separator.
		return separatorRows[Math.max(0, Math.min(section, separatorRows.length - 1))];
	}

	@Override
	public int getSectionForPosition(int position) {
		int index = getSeparatorIndex(position);
		// For an item row, the insertion point less one is the last separator above it, so row 5
		// gives section 1. Rows above the first separator fall to 0, and so does every row when
		// there are no sections.
		return Math.max(0, index >= 0 ? index : -(index + 1) - 1);
	}
}
