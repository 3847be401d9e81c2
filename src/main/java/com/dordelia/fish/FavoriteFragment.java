/*
 * Loads rows from the content provider at URI_BASE plus "Category" plus a configurable path
 * segment through a CursorLoader and hands the cursor to the inherited adapter. getOffers starts
 * the loader, and onLoadFinished switches between the empty-state text and an enabled order
 * button. The order button copies every listed row's _id into the order and then opens
 * OrderActivity. Instances are cached per integer id, and setLayoutId and setLastSegment change
 * which layout and provider path an instance uses.
 */
package com.dordelia.fish;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;

import java.util.HashMap;

import org.galtelor.yml.bean.Category;

public class FavoriteFragment extends DemoObjectFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Fragments cached by the id given to getInstance; nothing in this class removes entries, so
     * each stays for as long as the class is loaded.
     */
    static HashMap<Integer, FavoriteFragment> map = new HashMap<Integer, FavoriteFragment>();
    private int layoutId = R.layout.favoriets;
    private String lastSegment = "/favoriets";

    public String getLastSegment() {
        return lastSegment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setLastSegment(String lastSegment) {
        this.lastSegment = lastSegment;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The URI is rebuilt from getLastSegment on each call, so setLastSegment must run before
        // the loader is created; with defaults the path ends in Category/favoriets.
        return new CursorLoader(getActivity(), Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + getLastSegment()), null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        View view = getView();
        if (view != null) {
            // A null or empty result leaves nothing to order, so the order button is disabled and
            // the empty-state text shows; rows enable the button and hide the text.
            View favOrder = view.findViewById(R.id.fav_order);
            if (cursor == null || cursor.getCount() == 0) {
                if (favOrder != null) {
                    favOrder.setEnabled(false);
                }
                view.findViewById(R.id.text).setVisibility(View.VISIBLE);
            } else {
                if (favOrder != null) {
                    favOrder.setEnabled(true);
                }
                view.findViewById(R.id.text).setVisibility(View.GONE);
            }
        }
        adapter.swapCursor(cursor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View favOrder = view.findViewById(R.id.fav_order);

        if (getLayoutId() == R.layout.favoriets) {
            swapText(view);
        }
        if (favOrder != null)
            favOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity = getActivity();
                    // The clearorder delete runs before any insert, so whatever that path removes
                    // is gone before the rows listed at the time of the tap are added.
                    activity.getContentResolver().delete(
                            Uri.parse(DaggerContentProvider.URI_BASE + "clearorder"),
                            null, null
                    );

                    Cursor data = getActivity().getContentResolver().query(Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + getLastSegment()), null, null, null, null);
                    data.moveToFirst();

                    // The do-while reads the current row before calling moveToNext, so it relies
                    // on this count check; with no rows nothing is inserted and OrderActivity is
                    // not opened.
                    if (data.getCount() != 0) {
                        do {
                            ContentValues cv = new ContentValues();
                            long id = data.getLong(data.getColumnIndex("_id"));

                            cv.put("orderId", id);
                            getActivity().getContentResolver().insert(
                                    Uri.parse(DaggerContentProvider.URI_BASE + "addtoorder"), cv
                            );
                        } while (data.moveToNext());
                        startActivity(new Intent(getActivity(), OrderActivity.class));
                    }
                    data.close();
                }
            });
        return view;
    }

    private void swapText(View view) {
        TextView vText = (TextView) view.findViewById(R.id.text);
        // The trailing underscore is a placeholder character for the icon; BufferType.SPANNABLE
        // makes getText return a Spannable, which the cast below depends on.
        vText.setText(getActivity().getText(R.string.no_fav) + "_", TextView.BufferType.SPANNABLE);
        ImageSpan imagespan = new ImageSpan(getActivity(), R.drawable.btn_rating_star_off_normal);
        // For the text "abc_" the length is 4, so the span covers 3 to 4 and the star image
        // replaces only the underscore.
        int length = vText.getText().length();
        ((Spannable) vText.getText()).setSpan(imagespan, length - 1, length, 0);
    }

    @Override
    public int getLayoutId() {
        return layoutId;
    }

    @Override
    protected Cursor getOffers() {
        // Rows arrive later through onLoadFinished, so null is returned here; initLoader reuses an
        // existing loader with id 1 instead of creating another.
        getLoaderManager().initLoader(1, null, this);
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * A second call with the same id, e.g. 3, returns the same object, so the layout and segment
     * set on it persist.
     */
    public static FavoriteFragment getInstance(int favoriteId) {
        FavoriteFragment favoriteFragment;
        if (map.containsKey(favoriteId)) {
            favoriteFragment = map.get(favoriteId);
        } else {
            favoriteFragment = new FavoriteFragment();
            map.put(favoriteId, favoriteFragment);
        }
        return favoriteFragment;
    }
}
