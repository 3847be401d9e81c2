package com.dordelia.fish;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;

/**
 * Search results as a dialog: the offers the provider's "search" URI gives for the text. A result
 * opens that offer's gallery.
 */
public class SearchFragment extends SherlockDialogFragment {

	private String query;

	/**
	 * Called right after show(), before the view exists, so the text is kept for onCreateView.
	 */
	public void search(String query) {
		this.query = query;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(query);
		GridView grid = (GridView) inflater.inflate(R.layout.category, container, false);
		Cursor offers = getActivity().getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + "search"), null, query, null, null);
		grid.setAdapter(new CategoryAdapter(getActivity(), offers, false));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
				Intent intent = new Intent(getActivity(), FullScreenGallery.class);
				intent.putExtra("offer_id", id);
				startActivity(intent);
			}
		});
		return grid;
	}
}
