/*
 * Restarts OfferUploaderService with the received broadcast's action; any action other than
 * "/sendoffer" makes the service try to send a pending order.
 */
package com.dordelia.fish;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnConnectionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		Intent startIntent = new Intent(context, OfferUploaderService.class);
		startIntent.setAction(intent.getAction());
		context.startService(startIntent);

	}
}
