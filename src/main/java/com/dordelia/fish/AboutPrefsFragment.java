/*
 * Shows the about preference screen and puts a stored registration id into the summary of its "id"
 * entry. Tapping that entry opens a mailto ACTION_VIEW intent that carries the same id as the
 * message text.
 */
package com.dordelia.fish;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.dordelia.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AboutPrefsFragment extends PreferenceFragment {
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about);

		// The false argument skips this pass if default values from this resource were already
		// applied once.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.about, false);
		final Preference id = findPreference("id");
		// The id is read once, when the fragment is created; if no id was saved, the summary stays
		// an empty string.
		final String registrationId = getGcmPreferences(getActivity()).getString("registration_id",
				"");
		id.setSummary(registrationId);

		id.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:play@shop.example"));
				intent.putExtra(Intent.EXTRA_TEXT, registrationId);
				getActivity().startActivity(intent);
				// Returning false marks the click as not consumed, so the preference's default
				// click handling still runs after the intent starts.
				return false;
			}

		});
	}

	protected Preference mPartnerKeyPreference;

	private SharedPreferences getGcmPreferences(Context context) {

		// Reads a private preferences file named after TabActivity's simple class name, so it sees
		// only values written under that same name; the context comes from getActivity() here.
		return getActivity().getSharedPreferences(TabActivity.class.getSimpleName(), Context.MODE_PRIVATE);
	}
}
