/*
 * Plain value holder with getters and setters for a float count and a weight_id; its id field has
 * no accessor.
 */
package com.dordelia.fish.db.dao;

public class BuyOffer {

    private long id;
    private float count;
    private long weight_id;

    public float getCount() {
        return count;
    }

    public void setCount(float count) {
        this.count = count;
    }

    public long getWeight_id() {
        return weight_id;
    }

    public void setWeight_id(long weight_id) {
        this.weight_id = weight_id;
    }
}
