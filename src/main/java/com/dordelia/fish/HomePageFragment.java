/*
 * Builds a home page that lives inside a pager of tabs. onCreateView inflates the layout and wires
 * the link buttons, the category shortcuts and the pager jumps. It also starts two cursor loaders,
 * and onLoadFinished routes their results by loader id into the special and resents grid adapters.
 * onResume queries the same two content URIs directly, swaps those cursors into the adapters,
 * fills up to three thumbnails from the first resents rows, and starts a background request whose
 * number is compared with the local database version to tint the update button. onAttach must run
 * first, since the context and resolver it stores are used throughout.
 */
package com.dordelia.fish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;
import com.dordelia.fish.db.DatabaseHelper;
import com.dordelia.fish.tasks.BitmapWorkerTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.galtelor.yml.bean.Category;

/**
 * Implements the loader callbacks itself, so loaders 1 and 2 started in onCreateView both come
 * back to onCreateLoader and onLoadFinished in this class.
 */
public class HomePageFragment extends ScrollableSherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The host activity, stored in onAttach. Click handlers find the pager through it and cast it
     * to TabActivity or SherlockFragmentActivity, so the host must be both for those clicks to
     * work.
     */
    private Activity context;
    /**
     * Layout ids of the category shortcut rows. onCreateView reads each row's tag as a category
     * id, so a row whose tag does not parse as a long gets its typeface but no click handler.
     */
    private int[] ids = {R.id.n1, R.id.n2, R.id.n3, R.id.n4, R.id.n5, R.id.n6, R.id.n7, R.id.n8};
    /**
     * Taken from the activity in onAttach and used by onResume for its direct queries on the main
     * thread.
     */
    private ContentResolver cr;
    /**
     * Stays null when the layout has no special grid; onResume and onLoadFinished then skip it.
     */
    private CategoryAdapter special;
    /**
     * Stays null when the layout has no resents grid, but onResume still queries the resents
     * cursor for the thumbnails.
     */
    private CategoryAdapter resents;
    private CursorLoader specialLoader;
    /** The cursors the last resume opened; the next resume closes them once they are out of the adapters. */
    private Cursor resumedSpecial;
    /**
     * Replaced on every resume even when the resents grid is absent, because the thumbnails read
     * from the same cursor.
     */
    private Cursor resumedResents;


    /**
     * Stores the context before calling super and takes the resolver afterwards, so both are set
     * before onCreateView or onResume can use them.
     */
    @Override
    public void onAttach(Activity activity) {
        context = activity;
        super.onAttach(activity);
        cr = activity.getContentResolver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment manager adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.home, container, false);
        view.setTag("kuku");

        // The video link view is used without a null check, so every home layout must contain it;
        // the other link views below are optional.
        View you_tube = view.findViewById(R.id.youtube);
        you_tube.setOnClickListener(new StartActListener(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/user/exampleshop"))));

        View vk = view.findViewById(R.id.vk);
        if (vk != null)
            vk.setOnClickListener(new StartActListener(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/exampleshop"))));

        View url = view.findViewById(R.id.url);
        if (url != null)
            url.setOnClickListener(new StartActListener(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shop.example/?from=android"))));

        View gmail = view.findViewById(R.id.gmail);
        if (gmail != null)
            gmail.setOnClickListener(new StartActListener(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:play@shop.example"))));

        // Page index 4 is fixed here, as is 3 for the resents button further down, while the next
        // button uses TabActivity.CAT_CATALOG. These numbers must match the page order of the
        // host's pager.
        View favButton = view.findViewById(R.id.favorites);
        if (favButton != null)
            favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewPager pager = (ViewPager) context.findViewById(R.id.pager);
                    pager.setCurrentItem(4);
                }
            });


        // Unlike the optional views, the next button must exist: without it findViewById returns
        // null and this call throws.
        view.findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewPager pager = (ViewPager) context.findViewById(R.id.pager);
                pager.setCurrentItem(TabActivity.CAT_CATALOG);
            }
        });
        // Loaded once per view creation from the app assets and shared by every shortcut row's
        // first TextView.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "DroidSans.ttf");
        for (int id : ids) {

            // Each row has its own try, so a failed cast or an unparsable tag only skips the rest
            // of that row's setup, and the loop goes on with the next id.
            try {
                LinearLayout shortcut = (LinearLayout) view.findViewById(id);

                if (shortcut != null) {
                    View child = shortcut.getChildAt(0);

                    if (child != null && child instanceof TextView) {
                        TextView tv = (TextView) child;
                        tv.setTypeface(typeface);
                    }

                    // The tag is joined to an empty string first, so a null tag becomes the text
                    // null and fails to parse, and the catch below absorbs that. A tag of 12 gives
                    // a listener for category 12.
                    OnCatClickListener catClickListener = new OnCatClickListener(Long.parseLong("" + shortcut.getTag()));
                    shortcut.setOnClickListener(catClickListener);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        View tabView = view.findViewById(R.id.tabHost);
        if (tabView != null) {
            TabHost tabHost = (TabHost) tabView;
            // setup() is required before addTab when the TabHost is found by id. The two tabs show
            // the existing child views tab1 and tab2.
            tabHost.setup();

            TabHost.TabSpec tabSpec = tabHost.newTabSpec("tag1");
            tabSpec.setContent(R.id.tab1);
            tabSpec.setIndicator(context.getString(R.string.tab_intr_header));

            tabHost.addTab(tabSpec);

            tabSpec = tabHost.newTabSpec("tag2");
            tabSpec.setContent(R.id.tab2);
            tabSpec.setIndicator(context.getString(R.string.tab_sprcial));

            tabHost.addTab(tabSpec);

            // Opens on the first of the two tabs added above.
            tabHost.setCurrentTab(0);
        }

        // The grid and its text view are both set to GONE here, yet the adapter is still created
        // and fed by loader 1 and by onResume.
        View special_view = view.findViewById(R.id.special);
        if (special_view != null) {
            View v = view.findViewById(R.id.textView);
            if (v != null) v.setVisibility(View.GONE);
            special_view.setVisibility(View.GONE);
            // Starts without a cursor; one arrives later from onLoadFinished or onResume.
            special = new CategoryAdapter(getActivity(), null, false);
            // Prepare the loader. Either re-connect with an existing one,
            // or start a new one.
            getLoaderManager().initLoader(1, null, this);

            ((GridView) special_view).setAdapter(special);
        }

        // Optional button that jumps to pager page 3.
        View resents_button = view.findViewById(R.id.resents_button);
        if (resents_button != null) {
            resents_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewPager pager = (ViewPager) context.findViewById(R.id.pager);
                    pager.setCurrentItem(3);
                }
            });
        }
        // Loader id 2 feeds this adapter. Any id other than 1 takes the default branch of
        // onCreateLoader and the else branch of onLoadFinished.
        GridView gridView = (GridView) view.findViewById(R.id.resents);
        if (gridView != null) {
            resents = new CategoryAdapter(getActivity(), null, false);
            getLoaderManager().initLoader(2, null, this);
            gridView.setAdapter(resents);
        }
        return view;
    }

    /**
     * Runs on every resume in addition to the loaders. It requeries both lists, re-sets the call
     * and update listeners (replacing those from the last resume), and rebuilds the three
     * thumbnails.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Queried even without a resents grid, because the thumbnails below take their offer ids
        // and image names from this cursor.
        Cursor resentsCursor = cr.query(Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + "/resents"), null, null, null, null);

        if (special != null) {
            Cursor cursor = cr.query(Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + "/22"), null, null, null, null);
            special.swapCursor(cursor);
            if (resumedSpecial != null)
                resumedSpecial.close();
            resumedSpecial = cursor;
        }
        if (resents != null) {
            resents.swapCursor(resentsCursor);
        }
        // Runs whether or not the resents adapter exists; the thumbnail code below keeps using the
        // new cursor until the next resume.
        if (resumedResents != null)
            resumedResents.close();
        resumedResents = resentsCursor;

        // Shared by the three thumbnail views. Each view's tag holds the offer id set below; a
        // view whose tag was never set yields null here, and unboxing that null throws.
        View.OnClickListener imStart = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long offerId = (Long) v.getTag();

                Intent intent = new Intent(getActivity(), FullScreenGallery.class);
                intent.putExtra("offer_id", offerId);
                // Started through the activity, so the result for request code 1 goes to the
                // activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 1);
            }
        };

        // The call button must be present in every layout. It asks for confirmation first: yes
        // places the call, no only dismisses the dialog.
        View viewById = getView().findViewById(R.id.call);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = ((SherlockFragmentActivity) getActivity())
                        .getSupportFragmentManager();

                new DialogFragment() {
                    @NonNull
                    public Dialog onCreateDialog(Bundle savedInstanceState) {
                        // Use the Builder class for convenient dialog construction
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(context.getString(R.string.dialog_call_operator))
                                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // ACTION_CALL dials at once instead of opening the dialer,
                                        // which requires the CALL_PHONE permission.
                                        Intent intent = new Intent(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:" + context.getString(R.string.op_tel)));
                                        context.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        // Create the AlertDialog object and return it
                        return builder.create();
                    }
                }.show(fm, "kuku");
            }
        });

        // The update dialog and the version check exist only in layouts that have the
        // status_update view.
        final View updateBtn = getView().findViewById(R.id.status_update);
        if (updateBtn != null) {
            updateBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentManager supportFragmentManager = ((SherlockFragmentActivity) context).getSupportFragmentManager();
                    new DialogFragment() {
                        @NonNull
                        public Dialog onCreateDialog(Bundle savedInstanceState) {
                            // Use the Builder class for convenient dialog construction
                            return new AlertDialog.Builder(context).setTitle(getString(R.string.order_mismatch_catalog))
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The service is told what to do through the data
                                            // extra, set to update.
                                            Intent updateService = new Intent(context, DatabaseUpdaterService.class);
                                            updateService.putExtra("data", "update");
                                            context.startService(updateService);
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).create();
                        }
                    }.show(supportFragmentManager,"1");
                }
            });

            // Runs the version request off the main thread. Any network or parse failure returns
            // -1, which onPostExecute compares like any other server version.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    String uri = "http://tracker.shop.example:9080/DaggerServer2/version";

                    HttpGet httpGet = new HttpGet(uri);
                    httpGet.setHeader("Content-Type", "text/plain; charset=utf-8");
                    HttpClient htc = new DefaultHttpClient();

                    ResponseHandler<String> responseHandler = new BasicResponseHandler();
                    try {
                        // BasicResponseHandler returns the body as a string and throws for status
                        // codes of 300 and above; that exception is an IOException and lands in
                        // the catch below.
                        String responseBody = htc.execute(httpGet, responseHandler);
                        JSONObject json = new JSONObject(responseBody);
                        // The body must be a JSON object whose id field can be read as an int, for
                        // example {"id": 7} gives 7; a missing field throws JSONException.
                        return json.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                @Override
                protected void onPostExecute(Integer serverVersion) {
                    // The page may be gone by the time the server answers.
                    if (getView() == null)
                        return;
                    // Any difference from the local database version, including the -1 of a failed
                    // request, tints the button translucent red. Equal versions disable the button
                    // and give it a faint white tint.
                    int version = DatabaseHelper.getInstance(context).getVersion();
                    if (version != serverVersion)
                        getView().findViewById(R.id.status_update).setBackgroundColor(0xa0ff0000);
                    else {
                        getView().findViewById(R.id.status_update).setEnabled(false);
                        getView().findViewById(R.id.status_update).setBackgroundColor(0x30ffffff);
                    }

                    super.onPostExecute(serverVersion);
                }
            }.execute();
        }
        // The three thumbnails are found by id, but only the first is null-checked, so a layout
        // with spec1 must also have spec2 and spec3.
        ImageView imView1 = (ImageView) getView().findViewById(R.id.spec1);
        ImageView imView2 = (ImageView) getView().findViewById(R.id.spec2);
        ImageView imView3 = (ImageView) getView().findViewById(R.id.spec3);

        if (imView1 != null) {

            imView1.setOnClickListener(imStart);
            imView2.setOnClickListener(imStart);
            imView3.setOnClickListener(imStart);
            // An empty cursor hides all three views. A null cursor takes the else branch, fails
            // the moveToFirst guard there, and leaves the views unchanged.
            if (resentsCursor != null && resentsCursor.getCount() == 0 && imView1 != null) {
                imView1.setVisibility(View.GONE);
                imView2.setVisibility(View.GONE);
                imView3.setVisibility(View.GONE);
            } else if (imView1 != null) {
                // Each of the first three rows fills one view: the tag gets offer_id, and the
                // image is decoded from a local thumbnail file. For example, with two rows spec1
                // and spec2 are filled and spec3 is hidden; with one row spec2 and spec3 are
                // hidden.
                if (resentsCursor != null && resentsCursor.moveToFirst()) {
                    imView1.setTag(resentsCursor.getLong(resentsCursor.getColumnIndex("offer_id")));
                    String url = resentsCursor.getString(resentsCursor.getColumnIndex("url"));
                    try {
                        // A missing file makes FileInputStream throw, which sends this row to the
                        // background task. A file that exists but does not decode gives a null
                        // bitmap without any exception, and that clears the view.
                        File f = getFile(url);
                        InputStream is = new FileInputStream(f);
                        Bitmap bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        imView1.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Built while the cursor still sits on this row, before any moveToNext, so
                        // the name the task takes from it and the url read here belong to the same
                        // row.
                        ImageViewBitmapWorkerTask workerTask = new ImageViewBitmapWorkerTask(imView1, resentsCursor);
                        workerTask.execute(resentsCursor.getString(resentsCursor.getColumnIndex("url")));
                    }
                    if (resentsCursor.moveToNext()) {
                        imView2.setTag(resentsCursor.getLong(resentsCursor.getColumnIndex("offer_id")));
                        url = resentsCursor.getString(resentsCursor.getColumnIndex("url"));
                        try {
                            InputStream is = new FileInputStream(getFile(url));
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            imView2.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ImageViewBitmapWorkerTask workerTask = new ImageViewBitmapWorkerTask(imView2, resentsCursor);
                            workerTask.execute(resentsCursor.getString(resentsCursor.getColumnIndex("url")));
                        }
                    } else {
                        imView2.setVisibility(View.GONE);
                        imView3.setVisibility(View.GONE);
                    }
                    if (resentsCursor.moveToNext()) {
                        imView3.setTag(resentsCursor.getLong(resentsCursor.getColumnIndex("offer_id")));
                        url = resentsCursor.getString(resentsCursor.getColumnIndex("url"));

                        try {
                            InputStream is = new FileInputStream(getFile(url));
                            Bitmap bitmap = BitmapFactory.decodeStream(is);
                            is.close();
                            imView3.setImageBitmap(bitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                            ImageViewBitmapWorkerTask workerTask = new ImageViewBitmapWorkerTask(imView3, resentsCursor);
                            workerTask.execute(resentsCursor.getString(resentsCursor.getColumnIndex("url")));
                        }
                    } else {
                        imView3.setVisibility(View.GONE);
                    }
                }
            }

        }
    }

    /**
     * Tries .jpg, .png, .JPG and .PNG, in that order, under the thumbnail folder of external
     * storage and returns the first file that exists. When none exists it returns the .PNG path,
     * so the caller's FileInputStream throws and the fallback task runs. For example, url abc with
     * only abc.png present gives images_thumb/abc.png.
     */
    @NonNull
    private File getFile(String url) {
        File f = new File(Environment.getExternalStorageDirectory() + "/Dordelia/imgs/images_thumb/" + url + ".jpg");
        if (!f.exists())
            f = new File(Environment.getExternalStorageDirectory() + "/Dordelia/imgs/images_thumb/" + url + ".png");
        if (!f.exists())
            f = new File(Environment.getExternalStorageDirectory() + "/Dordelia/imgs/images_thumb/" + url + ".JPG");
        if (!f.exists())
            f = new File(Environment.getExternalStorageDirectory() + "/Dordelia/imgs/images_thumb/" + url + ".PNG");
        return f;
    }

    /**
     * Needs the view to exist and to contain scrollView; before onCreateView, getView returns
     * null.
     */
    @Override
    public void scrollToTop() {
        ScrollView sv = (ScrollView) getView().findViewById(R.id.scrollView);
        sv.scrollTo(0, 0);
    }

    /**
     * Holds one intent built in onCreateView and starts it through the fragment on each click, so
     * the fragment must be attached when the click happens.
     */
    private class StartActListener implements View.OnClickListener {
        private Intent intent;

        public StartActListener(Intent i) {
            intent = i;
        }

        @Override
        public void onClick(View v) {

            startActivity(intent);

        }
    }

    /**
     * Id 1 builds the loader for the same special URI that onResume queries; every other id, in
     * practice 2, builds the resents loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 1: {
                specialLoader = new CursorLoader(context, Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + "/22"), null, null, null, null);
                return specialLoader;

            }
            default: {
                return new CursorLoader(context, Uri.parse(DaggerContentProvider.URI_BASE + Category.class.getSimpleName() + "/resents"), null, null, null, null);
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Any loader other than the special one (id 1) is treated as the resents loader. The id
        // also holds for a loader reconnected after recreation, which onCreateLoader never saw.
        if (loader.getId() == 1 && special != null)
            special.swapCursor(data);
        else if (resents != null) {
            resents.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Hands its category id to the host activity, which must be a TabActivity or the cast throws.
     */
    private class OnCatClickListener implements View.OnClickListener {
        private long catId;

        public OnCatClickListener(long catId) {
            this.catId = catId;
        }

        @Override
        public void onClick(View view) {

            ((TabActivity) context).setCategory(catId);

        }
    }

    /**
     * Static, so a running load does not keep the fragment alive. On completion it sets the bitmap
     * directly if imageView.get() still returns the view; a null bitmap clears the image.
     */
    private static class ImageViewBitmapWorkerTask extends BitmapWorkerTask {

        public ImageViewBitmapWorkerTask(ImageView imageView, Cursor cursor) {
            super(imageView, null, null, DemoObjectFragment.getName(cursor), 0,true);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            final ImageView imageView1 = imageView.get();
            if (imageView1 != null) {
                imageView1.setImageBitmap(bitmap);

            }
        }
    }
}
