/*
 * Dialog button listener that dismisses the DialogFragment it was built with, whatever button was
 * pressed.
 */
package com.dordelia.fish;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

class DismissClickListener implements  DialogInterface.OnClickListener {
	final DialogFragment fragment;
	DismissClickListener(DialogFragment fragment){
		this.fragment=fragment;
		
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.dismiss();
		
	}
	
	
}
