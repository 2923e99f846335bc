/*
 * Stores a domain search category as its int value and turns a stored int back into a category.
 * Deserializing compares the int against the CCTLD and GTLD values only. Any other number,
 * including one never written by serialize, reads back as TLD rather than failing.
 */
package com.evroria.android.datastore;

import com.activeandroid.serializer.TypeSerializer;
import com.evroria.android.model.datastore.DomainSearchResult;

public final class DomainSearchCategorySerializer extends TypeSerializer {
    @Override
    public Class<?> getDeserializedType() {
        return DomainSearchResult.DomainSearchCategory.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return int.class;
    }

    @Override
    public Object serialize(Object category) {
        return ((DomainSearchResult.DomainSearchCategory) category).getValue();
    }

    @Override
    public Object deserialize(Object category) {
        int categoryInt = (int) category;

        if (categoryInt == DomainSearchResult.DomainSearchCategory.CCTLD.getValue()) {
            return DomainSearchResult.DomainSearchCategory.CCTLD;
        } else if (categoryInt == DomainSearchResult.DomainSearchCategory.GTLD.getValue()) {
            return DomainSearchResult.DomainSearchCategory.GTLD;
        }

        return DomainSearchResult.DomainSearchCategory.TLD;
    }
}
