/*
 * Stores a pricing response in the local database instead of in memory. A ProductCategory start
 * tag sets the category used by later Price tags, and a Product start tag finds or creates the
 * product by name. Each Price tag then inserts or updates one Price row for that product and
 * category. Both fields persist across callbacks and are not reset at end tags, so the document's
 * order matters: a Price seen before any Product or known category is ignored.
 */
package com.evroria.android.api.xml;

import com.activeandroid.query.Select;
import com.evroria.android.model.Money;
import com.evroria.android.model.datastore.Price;
import com.evroria.android.model.datastore.Product;

import java.util.List;
import java.util.Map;

public class UserGetPricingParser extends ErrorParser {

    private static final String TAG_PRODUCT_CATEGORY = "ProductCategory";
    private static final String TAG_PRODUCT = "Product";
    private static final String TAG_PRICE = "Price";
    private static final String REGISTER = "REGISTER";
    private static final String RENEW = "RENEW";
    private static final String REACTIVATE = "REACTIVATE";
    private static final String TRANSFER = "TRANSFER";

    private static final String NAME = "Name";
    private static final String DURATION = "Duration";
    private static final String DURATION_TYPE = "DurationType";


    private static final String PRICE = "Price";

    private static final String REGULAR_PRICE = "RegularPrice";
    private static final String YOUR_PRICE = "YourPrice";
    private static final String COUPON_PRICE = "CouponPrice";
    private static final String CURRENCY = "Currency";

    private Product product;
    /**
     * Stays at its last value when a later ProductCategory name matches none of the four known
     * categories.
     */
    private Price.PriceCategory priceCategory;

    public UserGetPricingParser() {}

    @Override
    public void parseStartTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseStartTag(tagName, attrs, currentValue);

        parseProductCategoryTag(tagName, attrs);

        if (tagName.equalsIgnoreCase(TAG_PRODUCT) && (attrs.get(NAME) != null)) {
            String productName = attrs.get(NAME);

            // Looked up by exact name, so a product already stored from an earlier response is
            // reused rather than duplicated.
            product = new Select().from(Product.class).where("name = ?", productName).executeSingle();

            if (product == null) {
                product = new Product();
                product.setName(productName);

                // Saved at once so it has an id for the Price query and for the Price's product
                // link.
                product.save();
            }
        }

        if (tagName.equalsIgnoreCase(TAG_PRICE) && product != null && priceCategory != null) {
            parsePriceTag(tagName, attrs);
        }
    }

    @Override
    public void parseEndTag(String tagName, Map<String, String> attrs, String currentValue) {
        super.parseEndTag(tagName, attrs, currentValue);
    }

    /**
     * Returns every stored product, including those from earlier responses, not only the ones in
     * this document.
     */
    public List<Product> getProductList() {
        return new Select().from(Product.class).execute();
    }

    private void parseProductCategoryTag(String tagName, Map<String, String> attrs) {
        if (tagName.equalsIgnoreCase(TAG_PRODUCT_CATEGORY) && (attrs.get(NAME) != null)) {
            String priceCategoryName = attrs.get(NAME);

            // Names are matched ignoring case, so "Register" and "REGISTER" both give REGISTER.
            if (priceCategoryName.equalsIgnoreCase(REGISTER)) {
                priceCategory = Price.PriceCategory.REGISTER;
            } else if (priceCategoryName.equalsIgnoreCase(RENEW)) {
                priceCategory = Price.PriceCategory.RENEW;
            } else if (priceCategoryName.equalsIgnoreCase(REACTIVATE)) {
                priceCategory = Price.PriceCategory.REACTIVATE;
            } else if (priceCategoryName.equalsIgnoreCase(TRANSFER)) {
                priceCategory = Price.PriceCategory.TRANSFER;
            }
        }
    }

    private void parsePriceTag(String tagName, Map<String, String> attrs) {

        Integer duration = null;

        if (attrs.get(DURATION) != null) {
            duration = Integer.valueOf(attrs.get(DURATION));
        }
        Integer durationType = Price.DURATION_TYPE_YEAR; // prices are always stored with a yearly duration type

        // The row is keyed by product id, category value, duration and the fixed yearly type. A
        // second Price tag with the same duration in the same category therefore updates the
        // earlier row.
        Price priceModel = new Select().from(Price.class)
                .where(
                        "product = ? AND price_category = ? AND duration = ? AND duration_type = ?",
                        product.getId(), priceCategory.getValue(), duration, durationType
                )
                .executeSingle();

        if (priceModel == null) {
            priceModel = new Price();
            priceModel.setProduct(product);
        }

        priceModel.setDuration(duration);
        priceModel.setDurationType(durationType);

        // Price fields are overwritten only by present, non-empty attributes, so an updated row
        // keeps old amounts the new tag leaves out.
        if (attrs.get(PRICE) != null && !attrs.get(PRICE).equalsIgnoreCase("")) {
            priceModel.setPrice(new Money(attrs.get(PRICE)));
        }

        if (attrs.get(REGULAR_PRICE) != null && !attrs.get(REGULAR_PRICE).equalsIgnoreCase("")) {
            priceModel.setRegularPrice(new Money(attrs.get(REGULAR_PRICE)));
        }

        if (attrs.get(YOUR_PRICE) != null && !attrs.get(YOUR_PRICE).equalsIgnoreCase("")) {
            priceModel.setYourPrice(new Money(attrs.get(YOUR_PRICE)));
        }

        if (attrs.get(COUPON_PRICE) != null && !attrs.get(COUPON_PRICE).equalsIgnoreCase("")) {
            priceModel.setCouponPrice(new Money(attrs.get(COUPON_PRICE)));
        }

        if (attrs.get(CURRENCY) != null) {
            priceModel.setCurrency(attrs.get(CURRENCY));
        }

        if (priceCategory != null) {
            priceModel.setPriceCategory(priceCategory);
        }

        // Each Price tag is written immediately, so rows from earlier tags stay stored even if a
        // later callback throws.
        priceModel.save();
    }
}
