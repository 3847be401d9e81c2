/*
 * A plain bean for one catalogue offer. id, name and price have getters and setters, and
 * description can only be set. url is read through getUrl2, and name, price and url are also
 * public fields.
 */
package org.galtelor.yml.bean;

/**
 * A catalogue offer. "url" is the offer's picture name, which also names its thumbnail.
 */
public class Offer extends Node {
    private long id;
    public String name;
    public String price;
    public String url;
    private String description;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl2() {
        return url;
    }
}
