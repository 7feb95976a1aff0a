/*
 * A SectionIndexer built from JSON through Json.getFromJson, holding Index entries that each pair
 * a section value with a list position. getSections returns the entry values in list order,
 * getPositionForSection returns the position of the first entry whose value equals the requested
 * section, and getSectionForPosition always returns 0.
 */
package com.miletro.ismlar.adapter;

import android.widget.SectionIndexer;

import com.google.gson.annotations.Expose;
import com.miletro.ismlar.api.Json;

import java.util.List;

public class NameIndexer extends Json implements SectionIndexer {

	public static NameIndexer getFromJson(String json) {
		return (NameIndexer) Json.getFromJson(json, NameIndexer.class);
	}

	@Expose
	private List<Index> indexList;

	public void setIndexList(List<Index> indexList) {
		this.indexList = indexList;
	}

	public List<Index> getIndexList() {
		return indexList;
	}

	@Override
	public Object[] getSections() {
		Object[] os;
		// A null list yields an empty array rather than null.
		if (indexList != null) {
			os = new Object[indexList.size()];
			for (int i = 0; i < os.length; i++) {
				os[i] = indexList.get(i).getValue();
			}
		} else {
			os = new Object[0];
		}

		return os;
	}

	@Override
	public int getPositionForSection(int section) {
		if (indexList != null) {
			// section must lie in 0..size-1. Duplicate values resolve to the first match: with
			// values A, B, A, section 2 returns entry 0's position.
			Object sec = getSections()[section];
			for (int i = 0; i < indexList.size(); i++) {
				Index index = indexList.get(i);
				if (index.getValue().equals(sec)) {
					return index.getPosition();
				}
			}
		}
		// Also returned when indexList is null.
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
}
