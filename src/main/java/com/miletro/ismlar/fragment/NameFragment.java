/*
 * Lists the names for one gender from the activity's database, with fast scroll and a section
 * index, and swaps to a filtered list as the search text changes. onCreateView builds the full
 * list, onSearchTextChanged switches to a search adapter and shows a no-results panel when empty,
 * and resetNames goes back. The panel's button opens the report dialog (alert 212) pre-filled with
 * the search text. The host must be a BaseActivity for words and the database, and a NamesActivity
 * for item clicks.
 */
package com.miletro.ismlar.fragment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.gartavan.util.Strings;
import com.miletro.ismlar.R;
import com.miletro.ismlar.activity.BaseActivity;
import com.miletro.ismlar.activity.NamesActivity;
import com.miletro.ismlar.adapter.NAdapter;
import com.miletro.ismlar.adapter.SimpleNameAdapter;
import com.miletro.ismlar.db.DB;
import com.miletro.ismlar.dialog.Alert;
import com.miletro.ismlar.dialog.AlertDialogFragment;

public class NameFragment extends Fragment {
	private ListView			listView;
	private View				v;
	private NAdapter			adapter;
	private SimpleNameAdapter	searchAdapter;
	/**
	 * Stays 0 when built with the no-arg constructor and no arguments.
	 */
	private int					gender	= 0;
	/**
	 * Null before any search and empty after resetNames; the report button acts only when
	 * Strings.isNotEmpty accepts it.
	 */
	private String				searchText;
	private View				noResultsContainer;
	private TextView			emptyTextView;
	private Button				reportButton;

	public NameFragment() {

	}

	/**
	 * The framework recreates fragments through the no-arg constructor, so gender is kept in the
	 * arguments too.
	 */
	@SuppressLint("ValidFragment")
	public NameFragment(int gender) {
		this.gender = gender;
		Bundle args = new Bundle();
		args.putInt("GENDER", gender);
		setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Restores gender after the framework rebuilds the fragment through the no-arg
		// constructor.
		if (getArguments() != null) gender = getArguments().getInt("GENDER");
		v = inflater.inflate(R.layout.name_fragment, container, false);
		
		noResultsContainer = v.findViewById(R.id.noResultsContainer);
		emptyTextView = (TextView) noResultsContainer.findViewById(R.id.emptyText);
		reportButton = (Button) noResultsContainer.findViewById(R.id.reportButton);
		
		reportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (Strings.isNotEmpty(searchText)) {
					// Id 212 selects the report form in AlertDialogFragment, and the search text
					// becomes its pre-filled data.
					new AlertDialogFragment(getActivity()).show(new Alert(212, null, searchText));
				}
			}
		});
		
		emptyTextView.setText(((BaseActivity) getActivity())
				.getWord("name-dont-exist"));
		reportButton.setText(((BaseActivity) getActivity())
				.getWord("report"));

		Cursor cursor = getDB().getNames(gender);

		SectionIndexer indexer = getDB().getIndexer(gender);
		adapter = new NAdapter(getActivity(), cursor, indexer);

		listView = (ListView) v.findViewById(R.id.listView);
		listView.setFastScrollEnabled(true);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clicks on the full list are mapped through getRealItemPosition, while positions
				// from the search list pass through unchanged.
				int realPosition = position;
				if (parent.getAdapter() == adapter)
					realPosition = adapter.getRealItemPosition(position);

				((NamesActivity) getActivity()).onNameClick(realPosition);
			}
		});

		return v;
	}

	public void onSearchTextChanged(final String text) {
		searchText = text;
		
		// A new query runs on each change; the search adapter is created once and then given the
		// new cursor.
		Cursor cursor = getDB().getNames(text, gender);

		// Fast scroll stays off while results show and is turned back on in resetNames.
		listView.setFastScrollEnabled(false);

		if (searchAdapter == null)
			searchAdapter = new SimpleNameAdapter(getActivity(), cursor);
		else
			searchAdapter.changeCursor(cursor);
		
		// An empty result hides the list and shows the report panel instead.
		visibleEmptyResultContainer(searchAdapter.getCount() == 0);


		if (listView.getAdapter() != searchAdapter)
			listView.setAdapter(searchAdapter);
	}

	public void resetNames() {
		searchText = "";
		// Before onCreateView the adapter is null, so only the search text is cleared.
		if (adapter != null) {
			listView.setAdapter(adapter);
			listView.setFastScrollEnabled(true);
			visibleEmptyResultContainer(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Assumes onCreateView has set the adapter; the search adapter exists only after a search.
		adapter.changeCursor(null);
		if (searchAdapter != null) searchAdapter.changeCursor(null);
	}
	
	/**
	 * Keeps exactly one of the panel and the list visible.
	 */
	private void visibleEmptyResultContainer(boolean isVisible){
		noResultsContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		listView.setVisibility(!isVisible ? View.VISIBLE : View.GONE);
	}

	protected DB getDB() {
		return ((BaseActivity) getActivity()).getDB();
	}
}
