/*
 * Node subtype that holds a fixed currency identifier and a whole-number rate.
 */
package org.galtelor.yml.bean;

/**
 * yml货币映射类
 *
 */
public class Currency extends Node {
    final String id;
    /**
     * Held as a long, so only integral rates can be kept.
     */
    final long rate;

    public Currency(String id, long rate) {
        super();
        this.id = id;
        this.rate = rate;
    }

    public String getRId() {
        return id;
    }

    public long getRate() {
        return rate;
    }
}
