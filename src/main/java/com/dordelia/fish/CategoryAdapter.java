/*
 * Binds catalog rows from a cursor, using the name, _id, price and url columns, into preview item
 * views. Each row gets its name in a font from assets, a price label, and an order button that
 * opens a confirmation dialog. An optional button opens the full-screen gallery for that offer.
 * The thumbnail is read from external storage as a jpg, then a png. If both fail, a background
 * BitmapWorkerTask loads it behind a placeholder. The font, placeholder and gallery listener are
 * created once and shared by all rows. bindView sets width before setBitmap passes it to the task.
 */
package com.dordelia.fish;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordelia.R;
import com.dordelia.fish.tasks.BitmapDownloaderTask;
import com.dordelia.fish.tasks.BitmapWorkerTask;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class CategoryAdapter extends CursorAdapter {

	/**
	 * Static, so it is decoded only once and then shared by every adapter instance.
	 */
	private static Bitmap mPlaceHolderBitmap;

	protected Context mContext;
	private ArrayList<BitmapDownloaderTask> tasks;
	private final View.OnClickListener listener;
	private int width = 0;
	private final Typeface textFace;

	public CategoryAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		textFace = Typeface.createFromAsset(context.getAssets(), "DroidSans.ttf");
		if (mPlaceHolderBitmap == null) {
			mPlaceHolderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_menu_refresh);
		}
		this.mContext = context;
		tasks = new ArrayList<BitmapDownloaderTask>();
		listener = new View.OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.DONUT)
			public void onClick(View v) {
				// Reads the offer id that bindView stored under this key.
				long offerId = (Long) v.getTag(R.drawable.ic_action_search);
				String url = (String) v.getTag(R.drawable.ic_dialog_alert_holo_dark);
				ConnectivityManager connectivityManager = (ConnectivityManager) mContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				if ((activeNetInfo != null) && activeNetInfo.isConnected()) {

				}
				Intent intent = new Intent(mContext, FullScreenGallery.class);
				intent.putExtra("offer_id", offerId);
				((Activity) mContext).startActivityForResult(intent, 1);
			}

		};
	}

	@Override
	public Cursor swapCursor(Cursor cursor) {

		return super.swapCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.dagger_preview, parent, false);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		TextView tv = (TextView) view.findViewById(R.id.textView);
		tv.setText(cursor.getString(cursor.getColumnIndex("name")));
		tv.setTypeface(textFace);

		// The id is read as an int and widened to long for the dialog and the gallery tag.
		final long id = cursor.getInt(cursor.getColumnIndex("_id"));

		final View order = view.findViewById(R.id.imageButton);

		order.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The context must be a FragmentActivity, or this cast throws when the order
				// button is clicked.
				FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
				// Create and show the dialog.

				OrderConfirmFragment newFragment = OrderConfirmFragment.newInstance(id);
				newFragment.setTitle(mContext.getString(R.string.order_dialog_title));
				newFragment.show(fm, "dialog");
			}
		});

		View progressBar = view.findViewById(R.id.progressBar);

		final TextView priceText = (TextView) view.findViewById(R.id.gallery_price);

		// The raw double is joined with the suffix string, so a price of 12.5 shows as "12.5"
		// followed by the suffix.
		priceText.setText(cursor.getDouble(cursor.getColumnIndex("price")) + context.getString(R.string.price_suf));
		View button = view.findViewById(R.id.button);
		// Only layouts that contain this button get the gallery listener.
		if (button != null) {

			button.setTag(R.drawable.ic_action_search, Long.valueOf(id));
			button.setTag(R.drawable.ic_dialog_alert_holo_dark, cursor.getString(cursor.getColumnIndex("url")));
			button.setOnClickListener(listener);
		}
		// Converts 300dp to pixels for the current screen, for example 600 pixels at a density of
		// 2.0.
		width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, mContext.getResources()
				.getDisplayMetrics());

		setBitmap(view, cursor, (ProgressBar) progressBar);

	}

	private void setBitmap(View view, Cursor cursor, ProgressBar progressBar) {
		ImageView imageView = (ImageView) view.findViewById(R.id.imageView);

		String name = DemoObjectFragment.getName(cursor);
		String imgPath = cursor.getString(cursor.getColumnIndex("url"));
		// The progress bar is hidden and the image shown before decoding, so a successful open
		// replaces the spinner at once.
		try {

			InputStream content = new FileInputStream(Environment.getExternalStorageDirectory()
					+ "/Dordelia/imgs/images_thumb/" + imgPath + ".jpg");
			progressBar.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageBitmap(BitmapFactory.decodeStream(content));
			content.close();

		} catch (Throwable e1) {
			try {
				InputStream content = new FileInputStream(Environment.getExternalStorageDirectory()
						+ "/Dordelia/imgs/images_thumb/" + imgPath + ".png");
				progressBar.setVisibility(View.GONE);
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(BitmapFactory.decodeStream(content));
				content.close();

			} catch (IOException e) {
				Log.e("CATADAPTER", "Error:" + mContext + "," + imgPath + "," + name, e1);

				e1.printStackTrace();
				e.printStackTrace();
				// A background load starts only when cancelPotentialWork returns true for this
				// name and image view.
				if (BitmapWorkerTask.cancelPotentialWork(name, imageView)) {
					final BitmapWorkerTask task = new BitmapWorkerTask(imageView,
							progressBar, null, name, width, true);

					// The drawable shows the shared placeholder and keeps a reference to the task
					// while the image loads.
					final AsyncDrawable asyncDrawable = new AsyncDrawable(mContext.getResources(), mPlaceHolderBitmap,
							task);
					imageView.setImageDrawable(asyncDrawable);
					task.execute(imgPath);
				}

			}
		}
	}
}
