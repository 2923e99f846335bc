/*
 * Saves a Money as the int from getValue and rebuilds a Money from that int when reading, so the
 * column holds a plain integer.
 */
package com.evroria.android.datastore;

import com.activeandroid.serializer.TypeSerializer;
import com.evroria.android.model.Money;

public class MoneySerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Money.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return int.class;
    }

    @Override
    public Object serialize(Object money) {
        return ((Money) money).getValue();
    }

    @Override
    public Object deserialize(Object money) {
        // The stored value must arrive as an Integer for this cast to succeed.
        Integer moneyValue = (Integer) money;
        return new Money(moneyValue);
    }
}
