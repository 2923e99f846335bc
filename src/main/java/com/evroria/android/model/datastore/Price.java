/*
 * Represents one stored price of a product for a given duration and price category, with several
 * price variants and a currency, as a row in the price table linked to a Product row. Implements
 * Parcelable so a Price can travel between Android components: writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor reads them back in that order and fetches the Product
 * again by id from the local database. Static queries return the prices of a product, matched by
 * name, for one category, optionally limited to shorter durations.
 */
package com.evroria.android.model.datastore;

import android.os.Parcel;
import android.os.Parcelable;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.evroria.android.model.Money;

import java.util.List;

@Table(name = "price")
public class Price extends Model implements Parcelable {

    public static final Integer DURATION_TYPE_YEAR = 0;

    /**
     * Must read in exactly writeToParcel's order; adding or reordering a field on one side but not
     * the other misreads every later value.
     */
    public Price(Parcel in) {
        super();
        duration = in.readInt();
        durationType = in.readInt();
        price = new Money(in.readInt());
        regularPrice = new Money(in.readInt());
        yourPrice = new Money(in.readInt());
        couponPrice = new Money(in.readInt());
        currency = in.readString();
        // Rebuilds the category from its position in values(); this works because each category's
        // value equals its declaration index, 0 to 3.
        priceCategory = PriceCategory.values()[in.readInt()];
        // The Product is restored by querying its id, so it is null if the receiving side has no
        // such row.
        product = new Select().from(Product.class).where("id = ?", in.readLong()).executeSingle();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(duration);
        dest.writeInt(durationType);
        dest.writeInt(price.getValue());
        dest.writeInt(regularPrice.getValue());
        dest.writeInt(yourPrice.getValue());
        dest.writeInt(couponPrice.getValue());
        dest.writeString(currency);
        dest.writeInt(priceCategory.getValue());
        // Only the Product id is written; the object is looked up again when the parcel is read.
        dest.writeLong(product.getId());
    }

    public static List<Price> selectPricesForProduct(String product, PriceCategory priceCategory) {
        // Every price of the named product in one category, across all durations.
        return new Select().from(Price.class).
                innerJoin(Product.class).on("product.id = price.product")
                .where("product.name = ? AND price.price_category = ?",
                        product, priceCategory.getValue()).execute();
    }

    public static List<Price> selectPricesForProduct(String product, int duration, PriceCategory priceCategory) {
        // Strict less-than: duration 3 returns rows for durations 1 and 2 but not 3.
        return new Select().from(Price.class).
                innerJoin(Product.class).on("product.id = price.product")
                .where("product.name = ? AND price.duration < ? AND price.price_category = ?",
                        product, duration, priceCategory.getValue())
                .execute();
    }

    /**
     * Required by Parcelable so the platform can rebuild Price objects and arrays from a Parcel.
     */
    public static final Creator<Price> CREATOR = new Creator<Price>() {

        @Override
        public Price createFromParcel(Parcel source) {
            return new Price(source);
        }

        @Override
        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    /**
     * value is what the queries bind and what parcels carry; it matches each constant's
     * declaration index.
     */
    public enum PriceCategory {
        REGISTER(0), RENEW(1), REACTIVATE(2), TRANSFER(3);

        private int value;

        PriceCategory(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Column(name = "duration")
    private Integer duration;
    @Column(name = "duration_type")
    private Integer durationType;
    @Column(name = "price")
    private Money price;
    @Column(name = "regular_price")
    private Money regularPrice;
    @Column(name = "your_price")
    private Money yourPrice;
    @Column(name = "coupon_price")
    private Money couponPrice;
    @Column(name = "currency")
    private String currency;
    @Column(name = "price_category")
    private PriceCategory priceCategory;
    @Column(name = "product")
    private Product product;


    /**
     * No-argument constructor used by ActiveAndroid when it builds instances from query rows.
     */
    public Price() {
        super();
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Integer getDurationType() {
        return durationType;
    }

    public void setDurationType(Integer durationType) {
        this.durationType = durationType;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public Money getRegularPrice() {
        return regularPrice;
    }

    public void setRegularPrice(Money regularPrice) {
        this.regularPrice = regularPrice;
    }

    public Money getYourPrice() {
        return yourPrice;
    }

    public void setYourPrice(Money yourPrice) {
        this.yourPrice = yourPrice;
    }

    public Money getCouponPrice() {
        return couponPrice;
    }

    public void setCouponPrice(Money couponPrice) {
        this.couponPrice = couponPrice;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public PriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(PriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }
}
