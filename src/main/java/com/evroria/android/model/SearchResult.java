/*
 * Holds one domain search result (a name split into subdomain and zone, three flags and a price)
 * and lets it pass between Android components as a Parcel. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order: two strings, the three flags as ints
 * 1 or 0, then the price as the int from Money.getValue. CREATOR is how the platform reaches that
 * constructor.
 */
package com.evroria.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResult extends BaseModel implements Parcelable {

    private String subdomain;
    private String zone;
    /**
     * The flags start false, so a new result reads as not available, not exact and not searched
     * until set; a flag set to null makes writeToParcel throw when it unboxes.
     */
    private Boolean available = false;
    private Boolean exactMatch = false;
    private Boolean searched = false;
    private Money price;

    public SearchResult() {
    }

    /**
     * Any int other than 1 reads back as false.
     */
    public SearchResult(Parcel in) {
        subdomain = in.readString();
        zone = in.readString();
        available = 1 == in.readInt();
        exactMatch = 1 == in.readInt();
        searched = 1 == in.readInt();
        price = new Money(in.readInt());
    }

    /**
     * Joins the two parts with no separator, so the zone must carry its own dot: subdomain "shop"
     * and zone ".net" give "shop.net".
     */
    public String getDomain() {
        return this.subdomain + this.zone;
    }

    public String getSubdomain() {
        return subdomain;
    }

    public void setSubdomain(String subdomain) {
        this.subdomain = subdomain;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public Boolean getAvailable() {
        return available;
    }

    public void setAvailable(Boolean available) {
        this.available = available;
    }

    public Boolean getExactMatch() {
        return exactMatch;
    }

    public void setExactMatch(Boolean exactMatch) {
        this.exactMatch = exactMatch;
    }

    public Boolean getSearched() {
        return searched;
    }

    public void setSearched(Boolean searched) {
        this.searched = searched;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subdomain);
        dest.writeString(zone);
        dest.writeInt(available ? 1 : 0);
        dest.writeInt(exactMatch ? 1 : 0);
        dest.writeInt(searched ? 1 : 0);
        // A fresh result has no price, so one must be set before writing, since this dereferences
        // it.
        dest.writeInt(price.getValue());
    }

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
}
