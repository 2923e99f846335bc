/*
 * Stores a price category as the int from getValue, and reads it back by using that int as an
 * index into the enum's declared constants.
 */
package com.evroria.android.datastore;

import com.activeandroid.serializer.TypeSerializer;
import com.evroria.android.model.datastore.Price;

public class PriceCategorySerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Price.PriceCategory.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return int.class;
    }

    @Override
    public Object serialize(Object priceCategory) {
        return ((Price.PriceCategory) priceCategory).getValue();
    }

    @Override
    public Object deserialize(Object priceCategory) {
        int priceCategoryInt = (int) priceCategory;

        // A stored 0 yields the first declared constant; a negative or too-large number throws
        // ArrayIndexOutOfBoundsException.
        return Price.PriceCategory.values()[priceCategoryInt];
    }
}
