/*
 * Presents one API over two singleton stores: DataDatabaseHelper for the catalogue and
 * UserDatabaseHelper for the search index, views, orders and favourites. Most methods forward to
 * one of them. The rest first read an offer from the catalogue and pass its fields to the user
 * store, so the user tables hold copies of offer details. Search runs the other way: matching ids
 * come from the user store's index, and the offer rows come from the catalogue.
 */
package com.dordelia.fish.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.galtelor.yml.bean.Offer;

public class DatabaseHelper {
	
	private static final String TAG = "RDM.UPD";
	
	private static DatabaseHelper sInstance;
	/**
	 * Both stores are singletons too, so every caller shares the same databases.
	 */
	public static DatabaseHelper getInstance(Context c) {
		if(sInstance == null) sInstance = new DatabaseHelper(c);
		return sInstance;
	}
	
	private static boolean sIsUpdate = false;
	final UserDatabaseHelper user;
	final DataDatabaseHelper data;

	public static final String SP_CURRENT_OFFER = DataDatabaseHelper.SP_CURRENT_OFFER; 
	
	private Context context;

	private DatabaseHelper(Context context) {
		this.context = context;
		user = UserDatabaseHelper.getInstance(context);
		data = DataDatabaseHelper.getInstance(context);
	}
	
	public boolean getUpdate() {
		return sIsUpdate;
	}
	
	public void setsIsUpdate() {
		sIsUpdate = false;
	}
	
	public Cursor getCategories() {
		return data.getCategories();
	}
	
	public void clean() {
		user.clean();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}
	
	public Cursor getPictures(long did) {
		return data.getPictures(did);
	}
	
	public Cursor getOffer(long offerId) {
		return data.getOffer(offerId);
	}
	
	public Cursor getCategory(long categoryId) {
		return data.getCategory(categoryId);
	}
	
	public Offer getNextOffer(long dId) {
		return data.getNextOffer(dId);
	}
	
	public Offer getPrevOffer(long dId) {
		return data.getPrevOffer(dId);
	}
	
	public Cursor searchOffer(String text) {
		Cursor cr = user.searchOffer(text);
		
		// build an "id = x or id = y ..." filter from the matched offer ids
		String query = "";
		if(cr.moveToFirst()) {
			do {
				query += "id = " + cr.getLong(cr.getColumnIndex("offer_id")) + " or ";
			}while(cr.moveToNext());
			
			// Example: matches 3 and 7 give "id = 3 or id = 7 or ", and cutting three characters
			// removes the last "or ".
			query = query.substring(0, query.length() - 3);
		} else {
			// With no matches the filter becomes id = -1, because an empty WHERE clause would be
			// invalid SQL.
			query += "id =-1";
		}
		cr.close();
		
		return data.getOffers(query);
	}
	
	public Cursor getResentViews() {
		return user.getResentViews();
	}
	
	public void markAsViewed(long offerId) {
		// fetchOffer closes the catalogue cursor and throws if the offer is missing, so nothing is
		// recorded for an unknown id.
		Offer o = DataDatabaseHelper.fetchOffer(data.getOffer(offerId));
		user.markAsViewed(offerId, o);
	}
	
	public void removeViewed(long offerId) {
		user.removeViewed(offerId);
	}
	
	public Cursor getOffers(long id) {
		return data.getOffers(id);
	}
	
	public void addToOffer(Offer offer, int count, int order) {
		user.addToOffer(offer, count, order);
	}
	
	public Cursor getBuyOffer(SharedPreferences sp) {
		return user.getBuyOffer(sp);
	}
	
	public Cursor getBuyOffer(long order_id) {
		return user.getBuyOffer(order_id);
	}
	
	public void changeOrderCount(int offerId, int newVal, int orderId) {
		user.changeOrderCount(offerId, newVal, orderId);
	}
	
	public void clearBuyOffer(int orderId) {
		user.clearBuyOffer(orderId);
	}
	
	public void removeOrder(int offerId, int order_id) {
		user.removeOrder(offerId, order_id);
	}
	
	public void addToOffer(long offerId, int count, int orderId) {
		Cursor offer = data.getOffer(offerId);
		// Copies url, name and price from the catalogue row into the order. An unknown offer id
		// adds nothing and raises no error.
		if(offer != null && offer.moveToFirst()) {
			user.addToOffer(offerId, count, orderId, offer.getString(offer.getColumnIndex("url")), offer.getString(offer.getColumnIndex("name")), offer.getDouble(offer.getColumnIndex("price")));
		}
		if (offer != null)
			offer.close();
	}
	
	public Cursor getFavoriets() {
		return user.getFavoriets();
	}
	
	public void clearFavorites() {
		user.clearFavorites();
	}
	
	public void removeFavorites(long offerId) {
		user.removeFavorites(offerId);
	}
	
	public void addToFavorites(long orderId, int count) {
		// orderId is looked up as an offer id. As in markAsViewed, a missing offer throws before
		// the user store is touched.
		Offer o = DataDatabaseHelper.fetchOffer(data.getOffer(orderId));
		user.addToFavorites(orderId, count, o);
	}
	
	public boolean isIndexed() {
		return user.isIndexed();
	}
	
	public void index() {
		// Passes every offer's id and name to the user store for indexing; this cursor is not
		// closed here.
		Cursor c = data.getAllOffers();
		user.index(c);
	}

	public long newOrder(int offer_id) {
		return user.newOrder(offer_id);
	}

	public Cursor getBuyOffers() {
		return user.getBuyOffers();
	}

	public void setOrderStatus(int id, int sts) {
		user.setOrderStatus(id, sts);
	}

	public void removeOrder(int id) {
		user.removeOrder(id);
	}

	public void updateOrdersId(long id, long serverId) {
		user.updateOrdersId(id, serverId);
	}

	public Cursor getCurrentOffer() {
		return user.getCurrentOffer();
	}
	
	public int getVersion() {
		return data.getVersion();
	}
}
