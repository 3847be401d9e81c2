/*
 * Builds a confirm dialog for an order. The positive button passes the order id, kept in the
 * fragment's arguments, to the content provider's "addtoorder" URI and then vibrates briefly; the
 * negative button only dismisses. Callers may set a title before showing it, and subclasses can
 * override doPositive to run some other action on confirm, as OrdersActivity does to remove a row.
 */
package com.dordelia.fish;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;

public class OrderConfirmFragment extends SherlockDialogFragment {

	private String title = null;
	private long orderId;

	/** The system re-creates the dialog through this one; the order id comes back from the arguments. */
	public OrderConfirmFragment() {
		super();
	}

	/**
	 * Besides setting the field, the id goes into the arguments, because the system re-creates the
	 * fragment through the empty constructor and the field would then be lost.
	 */
	public OrderConfirmFragment(long orderId) {
		super();
		this.orderId = orderId;
		Bundle args = new Bundle();
		args.putLong("orderId", orderId);
		setArguments(args);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		// With no title set, falls back to the order_dialog_title string resource.
		return title != null ? title : getString(R.string.order_dialog_title);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity()).setTitle(getTitle()).setPositiveButton(getActivity().getString(R.string.dialog_pos), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				doPositive();

			}
		}).setNegativeButton(getActivity().getString(R.string.dialog_neg), new OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dismiss();

			}
		}).create();
	}

	protected void doPositive() {
		ContentValues values = new ContentValues();
		// The id is taken from the arguments rather than the field, so it survives re-creation; on
		// an instance built with the empty constructor and no arguments, this call would fail.
		values.put("orderId", getArguments().getLong("orderId"));
		getActivity().getContentResolver().insert(Uri.parse(DaggerContentProvider.URI_BASE + "addtoorder"), values);

		Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		// getSystemService can return null where no vibrator service exists, so the 300 ms buzz is
		// skipped then.
		if (v != null)
			v.vibrate(300);
	}

	public static OrderConfirmFragment newInstance(long orderId) {
		return new OrderConfirmFragment(orderId);
	}
}
