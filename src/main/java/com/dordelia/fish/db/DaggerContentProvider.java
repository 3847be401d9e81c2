/*
 * Exposes the shop catalogue and the user's order, favourites and recently viewed offers through
 * content URIs, and hands every operation to the shared DatabaseHelper. Each request is matched
 * against a fixed table of URI patterns to an integer code. Each of query, insert, delete and
 * update switches on that code and throws IllegalArgumentException for codes it does not serve.
 * Query results register for change notification on the Offer URI, "/resents" or "/favoriets", and
 * the write paths notify those same URIs so open cursors reload. The current order number is read
 * from default shared preferences under SP_CURRENT_OFFER, defaulting to 1.
 */
package com.dordelia.fish.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import org.galtelor.yml.bean.Category;
import org.galtelor.yml.bean.Offer;
import org.galtelor.yml.bean.Picture;

public class DaggerContentProvider extends ContentProvider {

	/**
	 * Both operands are fixed strings, so the comparison is always false and AUTHORITY is always
	 * "com.dordelia.shop".
	 */
	public static final String AUTHORITY = "shop".equals("fish") ? "com.dordelia.fish" : "com.dordelia.shop";
	public static final String URI_BASE = "content://" + AUTHORITY + "/";
	
	public static final int VIEWED_SIZE = 25;
	
	/**
	 * Maps paths to codes 1–15. "#" matches only a numeric segment, so "Category/resents" and
	 * "Category/favoriets" get 7 and 11, not the "Category/#" code 12. An unmatched URI gives
	 * NO_MATCH (-1), which every switch sends to its default throw.
	 */
	private static UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sURIMatcher.addURI(AUTHORITY, Category.class.getSimpleName() + "/#/" + Offer.class.getSimpleName(), 1);
		sURIMatcher.addURI(AUTHORITY, Offer.class.getSimpleName() + "/#", 2);
		sURIMatcher.addURI(AUTHORITY, "addtoorder", 3);
		sURIMatcher.addURI(AUTHORITY, "order", 4);
		sURIMatcher.addURI(AUTHORITY, "clearorder", 5);
		sURIMatcher.addURI(AUTHORITY, Offer.class.getSimpleName() + "/#/" + Picture.class.getSimpleName(), 6);
		sURIMatcher.addURI(AUTHORITY, Category.class.getSimpleName() + "/resents", 7);
		sURIMatcher.addURI(AUTHORITY, "search", 8);
		sURIMatcher.addURI(AUTHORITY, Category.class.getSimpleName(), 9);
		sURIMatcher.addURI(AUTHORITY, "addtofavoriets", 10);
		sURIMatcher.addURI(AUTHORITY, Category.class.getSimpleName() +"/favoriets", 11);
		sURIMatcher.addURI(AUTHORITY, Category.class.getSimpleName() +"/#", 12);
		sURIMatcher.addURI(AUTHORITY, "deletefromfavoriets/#", 13);
		sURIMatcher.addURI(AUTHORITY, Offer.class.getSimpleName(), 14);
		sURIMatcher.addURI(AUTHORITY, Picture.class.getSimpleName(), 15);
	}
	
	private DatabaseHelper mDbHelper;
	
	@Override
	public boolean onCreate() {
		// DatabaseHelper is a singleton, so every provider instance works on the same pair of
		// databases.
		if(mDbHelper == null) mDbHelper = DatabaseHelper.getInstance(getContext());
		
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Log.d("CR", uri.toString());
		Cursor result;
		// In every pattern read below, path segment 1 is the numeric id: "Category/5/Offer" splits
		// into [Category, 5, Offer], so get(1) yields 5.
		switch(sURIMatcher.match(uri)) {
		case 1:
			result = mDbHelper.getOffers(Long.parseLong(uri.getPathSegments().get(1)));	
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+Offer.class.getSimpleName()));
		break;
		case 2:
			result = mDbHelper.getOffer(Long.parseLong(uri.getPathSegments().get(1)));
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+Offer.class.getSimpleName()));
		break;
		case 13:
		case 3:
		case 14:
		case 5:
		case 10:
		throw new IllegalArgumentException("Unknown URI: " + uri);
		case 4:
			result = mDbHelper.getBuyOffer(PreferenceManager.getDefaultSharedPreferences(getContext()));
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+Offer.class.getSimpleName()));
		break;
		case 6:
			// No notification URI is set here or for categories, so these cursors do not reload on
			// the provider's notifications.
			result = mDbHelper.getPictures(Long.parseLong(uri.getPathSegments().get(1)));
		break;
		case 7:
			result = mDbHelper.getResentViews();
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+"/resents"));
		break;
		case 8:
			// selection carries the raw search text, not an SQL clause.
			result = mDbHelper.searchOffer(selection);
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+Offer.class.getSimpleName()));
		break;
		case 9:
			// A failure while loading categories is swallowed, and a null cursor is returned.
			result = null;
			try {
				result = mDbHelper.getCategories();
			} catch (Exception e) {
			}
		break;
		case 11:
			result = mDbHelper.getFavoriets();
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+"/favoriets"));
		break;
		case 12:
			result = mDbHelper.getOffers(Long.parseLong(uri.getPathSegments().get(1)));	
			result.setNotificationUri(getContext().getContentResolver(), Uri.parse(URI_BASE+Offer.class.getSimpleName()));
		break;
		default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d("CR", uri.toString());
		switch(sURIMatcher.match(uri)) {
		case 1:
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 0:
		case 4:
		case 5:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		case 10:
			// The "orderId" value is looked up as an offer id and added with count 1. If the key
			// is absent, getAsLong returns null and unboxing it throws NullPointerException.
			mDbHelper.addToFavorites(values.getAsLong("orderId"), 1);
			getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+"/favoriets"), null);
		break;
		case 3:
			// Adds one unit of the offer to the order numbered by SP_CURRENT_OFFER, default 1.
			mDbHelper.addToOffer(values.getAsLong("orderId"), 1, 
					PreferenceManager.getDefaultSharedPreferences(getContext())
						.getInt(DataDatabaseHelper.SP_CURRENT_OFFER, 1));
		break;
		default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// Runs after either insert, so cursors watching the Offer URI (category, search and order
		// lists) reload.
		getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+Offer.class.getSimpleName()), null);
		
		return null;
	}
	
	@Override
    protected void finalize() throws Throwable {
		// Closes both databases held by the shared DatabaseHelper.
		mDbHelper.user.close();
		mDbHelper.data.close();
        super.finalize();
    }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		switch(sURIMatcher.match(uri)) {
		case 1:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 14:
		case 15:
		case 0:
		case 4:
		case 10:
		case 3:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		case 5:
			mDbHelper.clearBuyOffer(PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(DataDatabaseHelper.SP_CURRENT_OFFER, 1));
			getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+Offer.class.getSimpleName()), null);
		break;
		case 13:
			// The offer id is the last segment, so "deletefromfavoriets/42" removes offer 42.
			mDbHelper.removeFavorites(Long.parseLong(uri.getLastPathSegment()));
			// The favourites cursor watches "//favoriets", as insert() notifies.
			getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+"/favoriets"), null);
		break;
		// Offer/# is accepted but deletes nothing.
		case 2:
		break;
		default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		switch(sURIMatcher.match(uri)) {
		case 1:
		case 6:
		case 7:
		case 3:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 14:
		case 15:
		case 0:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		case 4:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		case 5:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		case 2:
			// Records the offer as viewed, then refreshes the recent-views list and the offer
			// cursors. This is the only update that succeeds, and it reports 1 row.
			mDbHelper.markAsViewed(Long.parseLong(uri.getPathSegments().get(1)));
			getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+"/resents"), null);
			getContext().getContentResolver().notifyChange(Uri.parse(URI_BASE+Offer.class.getSimpleName()), null);
			return 1;
		default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}
}
