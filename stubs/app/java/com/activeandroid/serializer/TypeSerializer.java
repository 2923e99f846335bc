/*
 * Small replacement of the ActiveAndroid library (no registry serves it): turns a field type that
 * SQLite cannot hold into one it can, and back.
 */
package com.activeandroid.serializer;

public abstract class TypeSerializer {
    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
