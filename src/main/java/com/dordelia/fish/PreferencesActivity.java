/*
 * Starts SimplePrefActivity below API 11 and ApplicationPreferenceActivity from then on, then
 * finishes, so only the started screen remains.
 */
package com.dordelia.fish;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class PreferencesActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			startActivity(new Intent(this, SimplePrefActivity.class));
		} else
			startActivity(new Intent(this, ApplicationPreferenceActivity.class));
		super.onCreate(savedInstanceState);
		finish();
	}
}
