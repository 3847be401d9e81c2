package com.dordelia.fish;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * The about screen: AboutPrefsFragment with the stored push registration id.
 */
public class AboutActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new AboutPrefsFragment()).commit();
	}
}
