/*
 * Deep-copies an object through an in-memory Java serialization round trip. Every object in the
 * graph must be Serializable, and transient fields come back with default values.
 */
package com.twilio.auth.internal.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCloner {
    // no instantiation
    private ObjectCloner() {
    }


    /**
     * The result is an Object, so callers must cast it and check for null.
     */
    public static Object deepCopy(Object oldObj) {
        ObjectOutputStream oos = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            // serialize and pass the object
            oos.writeObject(oldObj);
            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ObjectInputStream ois = new ObjectInputStream(bin);
            // return the new object
            return ois.readObject();
        } catch (Exception e) {
            Log.e("d", "Unable to copy object");
            // Any failure, such as a member that cannot be serialized, returns null instead of
            // throwing.
            return null;
        }
    }

}
