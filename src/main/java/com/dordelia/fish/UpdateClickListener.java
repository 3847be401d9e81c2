/*
 * Dialog button listener that starts DatabaseUpdaterService with "data" set to "update", then
 * dismisses its DialogFragment; the given activity builds the intent and starts the service.
 */
package com.dordelia.fish;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

class UpdateClickListener implements DialogInterface.OnClickListener {
	final DialogFragment fragment;
	final TabActivity activity;
	UpdateClickListener(DialogFragment fragment,TabActivity activity) {
		this.fragment=fragment;
		this.activity=activity;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Intent intent = new Intent(activity,
				DatabaseUpdaterService.class);
		intent.putExtra("data", "update");
		activity.startService(intent);
		fragment.dismiss();
	}
	
}
