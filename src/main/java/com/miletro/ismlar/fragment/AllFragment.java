/*
 * Replaces NameFragment's view creation, search handling and reset with its own versions: the
 * returned view is this class's own v field, and search changes and resets do nothing. Its fields
 * are separate from the parent's private fields of the same names.
 */
package com.miletro.ismlar.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miletro.ismlar.adapter.NAdapter;
import com.miletro.ismlar.adapter.SimpleNameAdapter;

public class AllFragment extends NameFragment {
	private ListView			listView;
	private View				v;
	private NAdapter			adapter;
	private SimpleNameAdapter	searchAdapter;

	public AllFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return v;

	}
	
	@Override
	public void onSearchTextChanged(String text) {
	}

	@Override
	public void resetNames() {
	}

}
