/*
 * Settings screen that PreferencesActivity opens below API 11; it combines the
 * advanced_preferences and about resources. An email value that does not match the address pattern
 * gets an alert icon but is still saved. The partner_key entry is taken out of the "category"
 * group on each creation and put back only when the postal index is set to one fixed value.
 */
package com.dordelia.fish;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Patterns;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.dordelia.R;

public class SimplePrefActivity extends SherlockPreferenceActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.advanced_preferences);
		addPreferencesFromResource(R.xml.about);

		// Defaults are applied for advanced_preferences only; false skips the pass if it already
		// ran once.
		PreferenceManager.setDefaultValues(this, R.xml.advanced_preferences, false);
		Preference pref = findPreference("email");
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// An address not matching Patterns.EMAIL_ADDRESS only gets the alert icon.
				// Returning true still saves it. Preference icons exist from API 11 on.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
					return true;
				if (!Patterns.EMAIL_ADDRESS.matcher(newValue.toString()).matches())
					preference.setIcon(R.drawable.ic_dialog_alert_holo_dark);
				else
					preference.setIcon(R.drawable.transparent);

				return true;
			}
		});
		// The entry is kept in the field after removal from its category so it can be added back
		// later.
		mPartnerKeyPreference = findPreference("partner_key");
		((PreferenceCategory) findPreference("category")).removePreference(mPartnerKeyPreference);
		// The check runs on each change, and every new creation of the screen hides the entry
		// again through the removal above.
		findPreference("postalIndex").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// a special postal index reveals the partner key setting
				if(newValue.equals("333111"))	
				((PreferenceCategory) findPreference("category")).addPreference(mPartnerKeyPreference);
				
				// Returning true saves the new postal index whether it matched or not.
				return true;
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Holds the partner_key preference while it is detached from its category.
	 */
	private Preference mPartnerKeyPreference;
}
