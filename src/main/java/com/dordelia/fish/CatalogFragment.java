/*
 * Shows the catalog categories from the database in a list. Tapping a row moves the activity's
 * pager to a page past the first getCatCount pages. The host activity must be a TabActivity and
 * must contain a ViewPager with id pager.
 */
package com.dordelia.fish;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordelia.R;
import com.dordelia.fish.db.DatabaseHelper;

public class CatalogFragment extends ScrollableSherlockFragment {

	private SimpleCursorAdapter adapter;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.catrgories_catalog, container, false);
		// The cursor from getCategories is bound by its name column to the text view of each row.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.list_item, DatabaseHelper.getInstance(this.getActivity())
				.getCategories(), new String[] { "name" }, new int[] { R.id.text });

		ListView listV = (ListView) v.findViewById(R.id.listView);
		listV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> av, View view, int position, long id) {
				ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
				// The row position is offset by getCatCount, so row 0 opens the pager page at
				// index getCatCount.
				pager.setCurrentItem(getCategoriesCount() + position);
			}
		});
		listV.setAdapter(adapter);
		return v;
	}

	private int getCategoriesCount() {
		return ((TabActivity) getActivity()).getCatCount();
	}

	public void onResume() {
		super.onResume();

	}

	@Override
	public void scrollToTop() {
		// Looks the list up again through getView, so it works only while the view exists.
		getView().findViewById(R.id.listView).scrollTo(0, 0);
	}
}
