/*
 * Shows the offers of one Category as a grid. The Category comes from the fragment arguments under
 * "data", and the view is filled from a CursorLoader. onCreateView builds the adapter with no
 * cursor and starts loader 1. Its content URI is built from the category id, and onLoadFinished
 * and onLoaderReset swap the cursor in and out. Tapping a cell opens FullScreenGallery with the
 * row id. Static helpers build "p<id>.jpg" image names from cursor columns and fetch bitmaps over
 * HTTP.
 */
package com.dordelia.fish;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordelia.R;
import com.dordelia.fish.db.DaggerContentProvider;

import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.galtelor.yml.bean.Category;
import org.galtelor.yml.bean.Offer;

//Фрагмент категории продуктов
public class DemoObjectFragment  extends ScrollableSherlockFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String ARG_OBJECT = "object";
    /**
     * Shared by every instance and decoded only once, on the first onCreateView.
     */
    private static Bitmap NO_CONNECTION_BITMAP;
    CategoryAdapter adapter;
    private Category cat;
    private GridView rootView;
    private int layoutId=R.layout.category;
    /**
     * The inflated layout must contain a GridView with id category; onCreateView looks it up by
     * that id.
     */
    public int getLayoutId() {

        return layoutId;
    }

    protected boolean flag=false;


    /**
     * Returns null on a non-200 status, a missing entity, a failed decode or any exception. An
     * OutOfMemoryError during decoding is swallowed after requesting garbage collection. Example:
     * a 404 logs a warning and returns null, and the finally still closes the client.
     */
    static Bitmap downloadBitmap(URI uri) {
        Bitmap b = null;

        final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
        final HttpGet getRequest = new HttpGet(uri);

        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode +
                        " while retrieving bitmap from " + uri);
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    try {
                        b = BitmapFactory.decodeStream(inputStream);
                    } catch (OutOfMemoryError e)
                    {
                        System.gc();
                    }
                    // The inner finally closes the stream and consumes the entity before this
                    // value is returned, and the outer finally then closes the client.
                    return b;
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // Could provide a more explicit error message for IOException or IllegalStateException
            getRequest.abort();
            Log.w("ImageDownloader", "Error while retrieving bitmap from " + uri, e);
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return null;
    }





    /**
     * True when there is no active network or it is not connected. It needs an attached activity
     * to reach the connectivity service.
     */
    private boolean isNotConnected()
    {
        final ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo net=connManager.getActiveNetworkInfo();
        return net == null || !net.isConnected();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        if(NO_CONNECTION_BITMAP==null)
            NO_CONNECTION_BITMAP = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.ic_menu_refresh);

        //Inflate a new layout from our resources
        View view=inflater.inflate(getLayoutId(),container,false);


        rootView=((GridView) view.findViewById(R.id.category));


        final Bundle arg=getArguments();
        if (arg!=null){
            // cat must be set here because onCreateLoader reads cat.getId().
            cat= (Category) arg.getSerializable("data");
        }
        // getOffers only starts the loader and returns null, so the grid starts empty and gets its
        // cursor in onLoadFinished.
        adapter = new CategoryAdapter(getActivity(),getOffers(),false);
        rootView.setAdapter(adapter);

        rootView.setTag("kuku");
        rootView.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent=new Intent(getActivity(), FullScreenGallery.class);
                // The clicked row id is passed on unchanged as offer_id.
                intent.putExtra("offer_id",id);
                getActivity().startActivity(intent);
            }
        });
        return view;
    }

    protected Cursor getOffers(){
        // initLoader with id 1 reuses an existing loader when the view is recreated and redelivers
        // its last cursor.
        getLoaderManager()
                .initLoader(1, null, this);
        return null;
    }



    @Override
    public void onDestroyView() {



        super.onDestroyView();
    }

    @Override
    public void scrollToTop() {
    }

    /**
     * A notification that arrives before the adapter exists is only recorded in flag.
     */
    public void notifyDataSetChanged() {
        if(adapter!=null) adapter.notifyDataSetChanged();
        else flag = true;
    }

    public static String getName(Cursor data) {
        // The pic_id column is preferred over _id; for example, pic_id "42" gives "p42.jpg".
        int index=data.getColumnIndex("pic_id");
        if (index!=-1)
            return "p"+data.getString(index)+".jpg";
        else{
            index=data.getColumnIndex(BaseColumns._ID);
            return "p"+data.getString(index)+".jpg";
        }
    }

    public static String getNameFromUrl(Cursor data) {
        int index=data.getColumnIndex("url");
        String name=null;
        if (index!=-1){
            final String string = data.getString(index);
            // The text after the last '/' is used: "img/123" gives "p123.jpg" and "a/b.png" gives
            // "pb.png.jpg". A url with no slash is used whole.
            String substring = string.substring(string.lastIndexOf('/')+1, string.length());
            name= "p"+substring+".jpg";
        }
        else{
            index=data.getColumnIndex(BaseColumns._ID);
            name=  "p"+data.getString(index)+".jpg";
        }
        return name;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(),
                Uri.parse("content://" + DaggerContentProvider.AUTHORITY+"/"+ Category.class.getSimpleName()+"/"+
                        cat.getId()+"/"+ Offer.class.getSimpleName()), null, null, null,
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> objectLoader) {
        // Drops the cursor reference when the loader resets, so the adapter stops using a cursor
        // that is about to be closed.
        adapter.swapCursor(null);
    }
}
