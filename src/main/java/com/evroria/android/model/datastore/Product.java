package com.evroria.android.model.datastore;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * A product (a TLD) whose prices are stored in the price table.
 */
@Table(name = "product")
public class Product extends Model {

    @Column(name = "name", index = true)
    private String name;

    public Product() {
        super();
    }

    public void setName(String name) {
        this.name = name;
    }
}
