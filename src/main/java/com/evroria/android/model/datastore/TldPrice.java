/*
 * Caches a price per TLD and duration in the tld_price table, keeping the price as text;
 * tldInCache reads an entry back and deleteAll clears the whole cache.
 */
package com.evroria.android.model.datastore;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

@Table(name = TldPrice.TABLE)
public class TldPrice extends Model {
    public static final String TABLE = "tld_price";
    private static final String TLD = "tld";
    private static final String PRICE = "price";
    private static final String DURATION = "duration";

    @Column(name = TLD)
    private String tld;
    @Column(name = PRICE)
    private String price;
    @Column(name = DURATION)
    private Integer duration;

    public static TldPrice tldInCache(String tld) {
        // Returns the cached row with the shortest duration for this TLD, since the ordering is
        // ascending by default, or null when the TLD is not cached.
        return new Select().from(TldPrice.class).where("tld = ?", tld).orderBy(TldPrice.DURATION).executeSingle();
    }

    public Integer getDuration() {
        return duration;

    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTld() {
        return tld;
    }

    public void setTld(String tld) {
        this.tld = tld;
    }

    public static void deleteAll() {
        // Removes every cached price in one statement.
        new Delete().from(TldPrice.class).execute();
    }
}
