/*
 * Persists shopping-cart entries as ActiveAndroid rows in the cart_item table and works out what
 * they cost. create builds an unsaved item from a domain, TLD, duration, privacy flag and price
 * category, and takes the ICANN-fee flag from Utility for the TLD. Cost is not stored: getPrice
 * computes it on first use through updatePrice from the matching Price row, and getTotal adds the
 * per-duration ICANN fee when the flag is set. Static queries link items to search results by
 * domain name, find items lacking an address profile, list every item or empty the cart.
 */
package com.evroria.android.model.datastore;

import android.content.Context;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.evroria.android.model.Money;
import com.evroria.android.util.Utility;

import java.util.List;

@Table(name = CartItem.TABLE)
public class CartItem extends Model {

    /**
     * Table and column names, reused as SQL fragments by the queries below.
     */
    public static final String TABLE = "cart_item";
    public static final String DOMAIN_NAME = "domain_name";
    public static final String TLD = "tld";
    public static final String DURATION = "duration";
    public static final String WHOIS_GUARD = "whois_guard";
    public static final String ICANN_FEE = "icann_fee";
    public static final String PRICE_CATEGORY = "price_category";
    public static final String ADDRESS_PROFILE = "address_profile";


    @Column(name = DOMAIN_NAME)
    private String domainName;
    @Column(name = TLD)
    private String tld;
    @Column(name = DURATION)
    private Integer duration;
    @Column(name = WHOIS_GUARD)
    private Boolean whoisguard;
    @Column(name = ICANN_FEE)
    private Boolean icannFee;
    @Column(name = PRICE_CATEGORY)
    private Price.PriceCategory priceCategory;
    @Column(name = ADDRESS_PROFILE)
    private Integer addressProfileId;

    /**
     * Not a column, so it is never stored; after a row is loaded it stays null until getPrice or
     * updatePrice fills it.
     */
    private Money price;

    public static CartItem findCartItemByDomainSearchResultId(Long searchResultId) {
        // Joins on domain_name in both tables; DomainSearchResult.DOMAIN_NAME names the cart
        // column too because both constants hold the same text. Returns the first cart item whose
        // domain matches the given search-result id, or null.
        return new Select().from(CartItem.class).innerJoin(DomainSearchResult.class).on(DomainSearchResult.TABLE + "." + DomainSearchResult.DOMAIN_NAME + " = " + CartItem.TABLE + "." + DomainSearchResult.DOMAIN_NAME)
                .where(DomainSearchResult.TABLE + ".id = ?", searchResultId).executeSingle();
    }

    public static List<CartItem> findCartItemsWithNoAddressId() {
        // Items whose address profile was never assigned, so the column is SQL NULL.
        return new Select().from(CartItem.class).where(ADDRESS_PROFILE + " IS NULL").execute();
    }

    public static List<CartItem> all() {
        return new Select()
                .from(CartItem.class)
                .execute();
    }

    public static CartItem create(Context context, String domainName, String tld, Integer duration,
                                  Boolean whoisguard, Price.PriceCategory priceCategory, Money price) {

        // The ICANN-fee flag is derived from the TLD rather than passed in.
        Boolean icannFee = Utility.hasIcannFee(context, tld);
        CartItem item = new CartItem();
        item.setDomainName(domainName);
        item.setTld(tld);
        item.setDuration(duration);
        item.setWhoisguard(whoisguard);
        item.setIcannFee(icannFee);
        item.setPriceCategory(priceCategory);
        // The item is not saved here; its row exists only after the caller calls save().
        return item;
    }

    /**
     * Deletes every cart_item row in one statement.
     */
    public static void clearCart() {
        new Delete()
                .from(CartItem.class)
                .execute();
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getTld() {
        return tld;
    }

    public void setTld(String tld) {
        this.tld = tld;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public Boolean getWhoisguard() {
        return whoisguard;
    }

    public void setWhoisguard(Boolean whoisguard) {
        this.whoisguard = whoisguard;
    }

    public Boolean getIcannFee() {
        return icannFee;
    }

    public void setIcannFee(Boolean icannFee) {
        this.icannFee = icannFee;
    }

    public Price.PriceCategory getPriceCategory() {
        return priceCategory;
    }

    public void setPriceCategory(Price.PriceCategory priceCategory) {
        this.priceCategory = priceCategory;
    }

    public Integer getAddressProfileId() {
        return addressProfileId;
    }

    public void setAddressProfileId(Integer addressProfileId) {
        this.addressProfileId = addressProfileId;
    }

    public void updatePrice() {
        // Finds the Price whose product name equals this item's TLD and whose duration and
        // category match; priceCategory must be set because its numeric value is a query argument.
        Price currentPrice = new Select()
                .from(Price.class)
                .innerJoin(Product.class).on("price.product = product.id")
                .where("product.name = ? AND price.duration = ? AND price.price_category = ?",
                        this.tld, this.duration, this.priceCategory.getValue())
                .executeSingle();
        // Defaults to zero so an item without a matching price row still has a price.
        price = new Money(0.0);
        if (currentPrice != null) {
            // The stored price is per unit of duration, so it is multiplied: a price of 10 for
            // duration 3 gives 30.
            price = new Money(currentPrice.getPrice().getValue() * this.duration);
        }
    }

    public Money getPrice() {
        // Lazy: computed once, then reused until updatePrice is called again.
        if (price == null) {
            updatePrice();
        }
        return price;
    }

    public Money getIcannTotal() {
        if (icannFee) {
            // The fee scales with duration: duration 2 gives twice Utility.ICANN_FEE.
            return new Money(Utility.ICANN_FEE * duration);
        }
        return new Money(0.0);
    }

    /**
     * Reads the price field directly, so getPrice or updatePrice must have run first. With a price
     * of 30 and the fee flag set, the result is 30 plus getIcannTotal.
     */
    public Money getTotal() {
        if (icannFee) {
            return new Money(getIcannTotal().getValue() + price.getValue());
        }
        return price;
    }
}
