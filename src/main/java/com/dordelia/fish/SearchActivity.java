/*
 * Handles ACTION_SEARCH intents from onCreate and onNewIntent by showing a SearchFragment dialog
 * for the query. If DatabaseHelper reports no index yet, an AsyncTask first shows a title-only
 * dialog that can't be cancelled, runs index() off the UI thread, and then replaces that dialog
 * with the SearchFragment under the same "dialog" tag.
 */
package com.dordelia.fish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dordelia.R;
import com.dordelia.fish.db.DatabaseHelper;

public class SearchActivity extends SherlockFragmentActivity {

	private String query;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			search(query);
		}
	}

	private void search(final String query) {
		if (!DatabaseHelper.getInstance(this).isIndexed()) {
			
			new AsyncTask<Void, Void, Void>() {
				private DialogFragment fragment;

				@Override
				protected void onPreExecute() {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					fragment = new DialogFragment(){

						@Override
						public Dialog onCreateDialog(Bundle savedInstanceState) {
							return new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.search_indexing)).setCancelable(false).create();
						}
						
						
					};
								
					// The fragment's own flag is what the dialog gets on start.
					fragment.setCancelable(false);
					// The "dialog" tag lets onPostExecute find and remove this fragment again.
					fragment.show(ft, "dialog");
					super.onPreExecute();
				}

				@Override
				protected Void doInBackground(Void... params) {
					DatabaseHelper.getInstance(SearchActivity.this).index();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// The tag lookup then removes whatever fragment still holds "dialog", so the
					// search dialog replaces it.
					fragment.dismiss();
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
					if (prev != null) {
						ft.remove(prev);
					}
					// Back reverses this transaction: the search dialog goes away and any dialog
					// it removed returns.
					ft.addToBackStack(null);

					// Create and show the dialog.
					SearchFragment newFragment = new SearchFragment();
					newFragment.show(ft, "dialog");
					// show() only schedules the commit, so the query is handed to the fragment
					// before it is attached.
					newFragment.search(query);
					super.onPostExecute(result);
				}

			}.execute();
		} else {
			// Already indexed: the same dialog swap runs at once on the UI thread.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);

			// Create and show the dialog.
			SearchFragment newFragment = new SearchFragment();
			newFragment.show(ft, "dialog");
			newFragment.search(query);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A search that reaches this running activity is handled like the first one; a null query
		// is ignored.
		String query = intent.getStringExtra(SearchManager.QUERY);
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			if (query != null)
				search(query);
		}
		super.onNewIntent(intent);
	}

}
