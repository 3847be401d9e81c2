/*
 * Keeps the app's local SQLite database "user" (schema version 1), with tables for recently viewed
 * offers, favorites, a lowercase search index of offer names, orders, and the offers placed in
 * each order. A single shared instance comes from getInstance, and each method opens the database
 * itself through getReadableDatabase or getWritableDatabase. Query methods hand back open Cursors
 * that the caller must close. isIndexed and index close the database when they finish, so the next
 * call reopens it. Orders carry an integer status that is set to 1 on creation and is queried as
 * "not 1" and as 4.
 */
package com.dordelia.fish.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.galtelor.yml.bean.Category;
import org.galtelor.yml.bean.Offer;
import org.galtelor.yml.bean.Picture;

public class UserDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "RDM.UPD";
    public static final String OFFER_CATEGORY = Category.class.getSimpleName()+Offer.class.getSimpleName();
    public static final String SP_CURRENT_OFFER = "current_offer";
    private static UserDatabaseHelper sInstance;
    /**
     * Static flag shared by every instance; within this class it is only ever cleared, by
     * setsIsUpdate, and read, by getUpdate.
     */
    private static boolean sIsUpdate = false;

    /**
     * Lazily creates the single helper from the first Context passed in; later calls return that
     * same helper and ignore their argument.
     */
    public static UserDatabaseHelper getInstance(Context c){
        if(sInstance == null)
            sInstance = new UserDatabaseHelper(c);
        return sInstance;
    }
    private UserDatabaseHelper(Context context) {
        super(context, "user", null, 1);
    }

    public boolean getUpdate(){
        return sIsUpdate;
    }

    public void setsIsUpdate(){
        sIsUpdate = false;
    }

    public static Class[] classes ={
            Category.class,
            Offer.class,
            Picture.class
    };
    @Override
    public void onCreate(SQLiteDatabase db) {
        // offer_id is unique in resents and favorites, which lets markAsViewed and addToFavorites
        // use replace to overwrite an offer's existing row instead of adding a second one.
        String create = "create table resents    (_id integer primary key autoincrement, " +
                "    offer_id integer unique, time     integer, url string, name string, price double);";
        db.execSQL(create);
        create = "create table favorites  (_id integer primary key autoincrement, " +
                "    offer_id integer unique, priority integer, url string, name string, price double);";
        db.execSQL(create);
        create = "create table search     (_id integer primary key autoincrement, " +
                "    offer_id integer       , words    text   );";
        db.execSQL(create);

        create = "create index textind on search (words ASC)";
        db.execSQL(create);

        //ORDER
        create = "create table orders (_id integer primary key autoincrement, " +
                "    time integer, status integer, server_id integer);";
        db.execSQL(create);

        // Other methods reach this table both as orders_offer and as "orders_" plus Offer's simple
        // name; SQLite table names ignore case, so both spellings hit the same table.
        create = "create table orders_offer (_id integer primary_key, offer_id integer, order_id integer, count integer, price double, url text, name text) ";
        db.execSQL(create);


        // Seeds a first order with status 1; in a fresh table its autoincrement _id is 1, the same
        // value getBuyOffer(SharedPreferences) falls back to.
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("time", System.currentTimeMillis());
        db.insert("orders", null, values) ;
    }

    /**
     * Left empty: with schema version 1 it is not called, and raising the version would change no
     * table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Empties the viewed, favorites and search tables but keeps orders and their offers;
     * afterwards isIndexed reports false until index runs again.
     */
    public void clean(){
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("delete from resents");
        db.execSQL("delete from favorites");
        db.execSQL("delete from search");
    }

    public Cursor searchOffer(String text) {
        // Lowercased to match the lowercase names written by index, then wrapped in %, so "Knife"
        // becomes the pattern %knife% and matches anywhere in a name; any % or _ inside the text
        // also acts as a wildcard.
        text = text.toLowerCase();
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.rawQuery("select offer_id from search where words LIKE ?", new String[]{"%"+text+"%"});

        return cursor;
    }

    public Cursor getResentViews() {

        SQLiteDatabase db = getReadableDatabase();

        // offer_id is aliased to _id because Android's CursorAdapter requires a column named _id.
        Cursor cursor = db.rawQuery("select offer_id _id, offer_id, url, name, price from resents order by resents.time desc limit 10", null);

        return cursor;
    }

    public void markAsViewed(long offerId, Offer o) {
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("offer_id", offerId);
        cv.put("url", o.getUrl2());
        cv.put("name", o.getName());
        cv.put("price", o.getPrice());
        cv.put("time", System.currentTimeMillis());

        // replace deletes any row with the same offer_id and inserts a fresh one, so viewing an
        // offer again moves it to the newest time instead of duplicating it.
        db.replace("resents", null, cv);

        // All views, newest first: getResentViews returns only the 10 newest.
        Cursor views = db.rawQuery("select offer_id from resents order by time desc", null);
        // Once there are more than VIEWED_SIZE rows, the cursor jumps to zero-based position
        // VIEWED_SIZE - 1 and deletes that row and every older one after it.
        if (views != null && views.moveToFirst() && views.getCount() > DaggerContentProvider.VIEWED_SIZE){

            views.moveToPosition(DaggerContentProvider.VIEWED_SIZE - 1);

            do{
                removeViewed(views.getLong(views.getColumnIndex("offer_id")));

            }while (views.moveToNext());
        }
        if (views != null)
            views.close();
    }

    public void removeViewed(long offerId) {
        SQLiteDatabase db = getWritableDatabase();

        // The id is written into the where clause, so the empty argument array has nothing to
        // bind.
        db.delete("resents", "offer_id = "+offerId, new String[0]);
    }

    public void addToOffer(Offer offer, int count, int order) {
        // Converts the Offer's price text with Double.parseDouble, which throws if the text is
        // null or not a number.
        addToOffer(offer.getId(), count, order, offer.url, offer.name, Double.parseDouble(offer.price));
    }

    public Cursor getBuyOffer(SharedPreferences sp) {
        // Reads the current order id from preferences and falls back to 1, the order seeded in
        // onCreate.
        int last_offer = sp.getInt(SP_CURRENT_OFFER, 1);
        return getBuyOffer(last_offer);
    }

    public Cursor getBuyOffer(long order_id) {
        SQLiteDatabase db = getReadableDatabase();
        String offerTableName = Offer.class.getSimpleName();
        // Lists the offers of one order, repeating offer_id as _id for adapters.
        Cursor cursor = db.rawQuery("select offer_id _id, offer_id, order_id, count, price, url, name from orders_"+offerTableName+" where orders_"+offerTableName+".order_id = "+order_id,null);
        return cursor;
    }

    public void changeOrderCount(int offerId, int newVal, int orderId){
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("count", newVal);

        // Sets the count of one offer within one order; no row changes when that offer and order
        // pair is absent.
        db.update("orders_"+Offer.class.getSimpleName(), cv,"offer_id = "+offerId+" and order_id = "+orderId,null);
    }

    public void clearBuyOffer(int orderId) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every offer of the order but leaves the orders row itself.
        db.delete("orders_"+Offer.class.getSimpleName(), "order_id = "+orderId, null);
    }

    public void removeOrder(int offerId,int order_id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("orders_"+Offer.class.getSimpleName(), "offer_id = "+offerId+" and order_id = "+order_id, null);
    }

    public void addToOffer(long offerId, int count, int orderId, String url, String name, double price) {
        SQLiteDatabase db = getWritableDatabase();
        // orders_offer has no unique key on the offer and order pair, so the merge happens here:
        // an existing row with a nonzero count is deleted and its count is added to the new one.
        // For example, 2 already held plus 3 added gives one row with 5.
        Cursor query = db.query("orders_offer", new String[]{"count"}, "offer_id = "+offerId+" and order_id = "+orderId,null,null,null,null);

        if(query!=null && query.moveToFirst()){
            int ind = query.getColumnIndex("count");
            int oldCount = query.getInt(ind);

            if(oldCount != 0){
                count += oldCount;
                db.delete("orders_offer","offer_id = "+offerId+" and order_id = "+orderId,null);
            }
        }
        if (query != null)
            query.close();

        ContentValues cv = new ContentValues();
        cv.put("offer_id", offerId);
        cv.put("order_id", orderId);
        cv.put("count",count);
        cv.put("name",name);
        cv.put("url",url);
        cv.put("price",price);

        db.insert("orders_offer", null, cv);
    }

    public Cursor getFavoriets() {

        SQLiteDatabase db = getReadableDatabase();

        // Ordered by priority ascending, the value addToFavorites receives as count.
        Cursor cursor = db.rawQuery("select offer_id _id, offer_id, url, name, price, favorites.priority from favorites order by favorites.priority asc", null);

        return cursor;

    }

    public void clearFavorites() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("favorites", null, null);
    }

    public void removeFavorites(long offerId) {
        SQLiteDatabase db = getWritableDatabase();

        db.delete("favorites", "offer_id = "+offerId, null);
    }

    /**
     * The first parameter is stored as offer_id and count is stored as priority; replace keeps one
     * row per offer, overwriting its priority and details.
     */
    public void addToFavorites(long orderId, int count, Offer o) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("offer_id", orderId);
        cv.put("priority", count);
        cv.put("url", o.getUrl2());
        cv.put("name", o.getName());
        cv.put("price", o.getPrice());


        db.replace("favorites", null, cv);
    }

    public boolean isIndexed(){
        SQLiteDatabase db = getReadableDatabase();

        if(db!=null){
            // Reads every search row only to test whether any exists; the database is closed
            // afterwards.
            Cursor search = db.query("search", null, null, null, null, null, null);

            search.moveToFirst();

            boolean ret = (search.getCount() != 0);
            search.close();

            db.close();

            return ret;
        }else
            return false;

    }

    /**
     * Expects a cursor with name and _id columns, and each row becomes one lowercase search entry.
     * All inserts run in one transaction that is committed only if the loop finishes; a null name
     * throws before setTransactionSuccessful, so nothing from that batch is kept. The database is
     * closed in the finally block.
     */
    public void index(Cursor cursor) {
        SQLiteDatabase db = getWritableDatabase();

        if(db!=null){
            try{
                db.beginTransaction();

                if(cursor!=null && cursor.moveToFirst()){

                    int ind = cursor.getColumnIndex("name");
                    int id = cursor.getColumnIndex("_id");

                    do{
                        String text = cursor.getString(ind);
                        text = text.toLowerCase();
                        ContentValues values = new ContentValues();

                        values.put("words", text );
                        values.put("offer_id", cursor.getLong(id));

                        db.insert("search", null, values);

                    }while(cursor.moveToNext());
                }

                db.setTransactionSuccessful();

            }finally{
                if(db.inTransaction())
                    db.endTransaction();

                db.close();
            }
        }
    }

    public long newOrder(int offer_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status", 1);
        values.put("time", System.currentTimeMillis());
        return db.insert("orders", null, values);
    }

    public Cursor getBuyOffers() {
        SQLiteDatabase db = getWritableDatabase();

        // Returns every order whose status is anything but 1, the status new orders start with.
        Cursor orders = db.query("orders", null, "status != 1", null, null, null, null);
        return orders;
    }

    public void setOrderStatus(int id, int sts) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("status",sts);
        // Only status 2 restamps the order's time.
        if(sts == 2)
            values.put("time", System.currentTimeMillis());
        db.update("orders",values,"_id="+id,null);
    }

    public void removeOrder(int id) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes the orders row only; its rows in orders_offer stay.
        db.delete("orders","_id="+id,null);
    }

    public void updateOrdersId(long id, long serverId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);

        db.update("orders",values,"_id="+id,null);
    }

    public void updateOffer(long offerId, String url, long pic_id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("url", url);
        cv.put("pic_id", pic_id);

        db.update(Offer.class.getSimpleName(),cv,"_id = "+offerId,null);
    }

    public Cursor getCurrentOffer() {
        SQLiteDatabase db = getWritableDatabase();

        Cursor orders = db.query("orders", null, "status == 4", null, null, null, null);
        return orders;
    }
}
