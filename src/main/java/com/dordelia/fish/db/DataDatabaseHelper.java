/*
 * Reads the catalogue (categories, offers, their pictures and an export number) from an existing
 * SQLite file named by TabActivity.getPrefix() plus "/data". onCreate and onUpgrade do nothing, so
 * the tables Category, offer, Category_offer, Image, Image_offer and Version must already exist in
 * that file. Query methods return open cursors for the caller to close. The exception is
 * fetchOffer, which consumes and closes the cursor it is given, and getNextOffer and getPrevOffer
 * rely on this to step through offers by id.
 */
package com.dordelia.fish.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dordelia.fish.TabActivity;

import org.galtelor.yml.bean.Category;
import org.galtelor.yml.bean.Offer;

public class DataDatabaseHelper extends SQLiteOpenHelper {
	
	private static final String TAG = "RDM.UPD";
	
	private static DataDatabaseHelper sInstance;
	/**
	 * The first Context passed creates the shared instance; later ones are ignored.
	 */
	public static DataDatabaseHelper getInstance(Context c) {
		if(sInstance == null) sInstance = new DataDatabaseHelper(c);
		return sInstance;
	}
	
	private static boolean sIsUpdate = false;

	public static final String OFFER_CATEGORY = "Category_offer"; 
	public static final String SP_CURRENT_OFFER = "current_offer";
	
	private int version;

	private DataDatabaseHelper(Context context) {
		super(context, TabActivity.getPrefix()+"/data", null, 1);
	}
	
	public boolean getUpdate() {
		return sIsUpdate;
	}
	
	public void setsIsUpdate() {
		sIsUpdate = false;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public Cursor getCategories() {
		SQLiteDatabase db = getReadableDatabase();
		// Rows with extId 0 are left out. id is aliased to _id, the column name Android cursor
		// adapters require.
		Cursor result = db.query(Category.class.getSimpleName(), getCategoriesProjection(), "extId != 0", null, null, null, null, null);
		db.setLockingEnabled(false);
		return result;
	}
	
	private String[] getOfferProjection() {
		return new String[]{"id _id", "extId", "name", "url", "description", "price"};
	}
	
	private String[] getCategoriesProjection() {
		return new String[]{"id _id", "name"};
	}

	public boolean isEmpty() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor categories = db.query(Category.class.getSimpleName(), null, null, null, null, null, null);
		boolean result = categories.getCount() == 0; 
		categories.close();
		return result;
	}
	
	/**
	 * Reads only the current row, so the caller must already have moved the cursor onto one.
	 */
	public static Category fetchCategory(Cursor cursor){
		Category c = new Category();
		c.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		c.setName(cursor.getString(cursor.getColumnIndex("name")));
		return c;
	}
	
	public Cursor getPictures(long did) {
		SQLiteDatabase db = getReadableDatabase();
		// Joins images to the offer through Image_offer, with an "id _id" column ahead of all
		// joined columns.
		Cursor result = db.rawQuery("select id _id,* from Image, Image_offer where offers_id="+did+" and id=images_id", null);
		return result;
	}
	
	public Cursor getOffer(long offerId) {
		SQLiteDatabase db = getReadableDatabase();
		// The table is named "offer" here and Offer.class.getSimpleName() elsewhere. SQLite table
		// names are case-insensitive, so both name one table.
		Cursor result = db.query("offer", getOfferProjection(), "id = " + offerId, null, null, null, null, null);
		return result;
	}
		
	public static Offer fetchOffer(Cursor cursor){
		Offer o = new Offer();
		// On an empty cursor the column reads below throw. getNextOffer and getPrevOffer rely on
		// that exception to detect a missing id. The cursor is closed either way.
		try {
			cursor.moveToFirst();
			o.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			o.setName(cursor.getString(cursor.getColumnIndex("name")));
			o.setPrice(cursor.getString(cursor.getColumnIndex("price")));
			try {
				// If reading description fails, the error is ignored and the Offer keeps no
				// description.
				o.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			} catch (Exception e){
				
			}
			o.setUrl(cursor.getString(cursor.getColumnIndex("url")));
		} finally {
			cursor.close();
		}
		return o;
	}
	
	public Cursor getCategory(long categoryId) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = db.query("Category", getCategoriesProjection(), "id = " + categoryId, null, null, null, null, null);
		return result;
	}
	
	public Offer getNextOffer(long dId) {
		// Ids are taken as consecutive. For dId 10 it loads 11, and if offer 11 is missing it
		// wraps to offer 1. A missing offer 1 propagates the exception.
		long nextId = dId + 1;
		Offer offer;
		
		try {
			offer = fetchOffer(getOffer(nextId));
		} catch (Exception e) {
			// wrap around to the first offer
			offer = fetchOffer(getOffer(1));
		}
		
		return offer;
	}
	
	public Offer getPrevOffer(long dId) {
		long prevId = dId - 1;
		Offer offer = null;
		
		try {
			// Returns null when dId - 1 has no row; for example, dId 1 looks up id 0.
			offer = fetchOffer(getOffer(prevId));
		} catch (Exception e) {
		}
		
		return offer;
	}
	
	private String getOfferProjectionString() {
		String s = "";
		for(String item : getOfferProjection()) {
			s += item + ", ";
		}
		// Drops the trailing ", ", giving "id _id, extId, name, url, description, price".
		return s.substring(0, s.length() - 2);
	}
	
	public Cursor getOffers(long id) {
		Cursor result = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if(db != null) {
			db.setLockingEnabled(false);
			
			// Keeps offers linked through Category_offer.offer_ID to a row whose Cat_ID equals id.
			result = db.rawQuery("select " + getOfferProjectionString() 
					+ " from " + Offer.class.getSimpleName() + "," + OFFER_CATEGORY 
					+ " where "+OFFER_CATEGORY+".Cat_ID" + " = " + id + " and "+Offer.class.getSimpleName()+".id == "+OFFER_CATEGORY + ".offer_ID", null);
		}
		
		return result;
	}
	
	private String getPicturesProjectionString() {
		return "Image.url";
	}
	
	public Cursor getOffers(String query) {
		Cursor result = null;
		SQLiteDatabase db = getReadableDatabase();
		
		if(db != null) {
			db.setLockingEnabled(false);
			
			// query becomes the whole WHERE clause; DatabaseHelper.searchOffer supplies an "id =
			// …" filter.
			result = db.rawQuery("select  " + getOfferProjectionString() 
					+ " from offer" 
					+ " where " + query, null);
		}
		
		return result;
	}

	public Cursor getAllOffers() {
		return getReadableDatabase().rawQuery("select id _id, name from offer", null);
	}
	
	public int getVersion() {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cur = db.query("Version", new String[]{"exportNumb"}, null, null, null, null, null);
		cur.moveToFirst();
		// Reads exportNumb from the first Version row. On an empty table moveToFirst fails and
		// getInt throws.
		int numb = cur.getInt(cur.getColumnIndex("exportNumb"));
		cur.close();
		
		return numb;
	}
}
