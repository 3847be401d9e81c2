package org.galtelor.yml.bean;

import java.io.Serializable;

/**
 * A catalogue category; it travels in a Bundle to the category page.
 */
public class Category extends Node implements Serializable {
    private long id;
    private String name;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
