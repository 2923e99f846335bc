/*
 * Describes one DNS host record and carries it to the host editor as a Parcelable. The parcel
 * constructor reads the six fields in exactly the order writeToParcel writes them, since a Parcel
 * is read back by position, and CREATOR builds each copy through that constructor. All fields are
 * text except ttl, which is a boxed Integer.
 */
package com.evroria.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One DNS host record. It travels to the host editor in a Bundle.
 */
public class Host implements Parcelable {
    private String id;
    private String name;
    private String type;
    private String value;
    /** Records other than MX carry no preference; the editor sends this one back unchanged. */
    private String mxpref = "10";
    /**
     * Boxed so a record can have no TTL; it is parcelled with writeValue so that null survives the
     * trip.
     */
    private Integer ttl;

    public Host() {
    }

    protected Host(Parcel in) {
        id = in.readString();
        name = in.readString();
        type = in.readString();
        value = in.readString();
        // A parcelled null mxpref reads back as null, not "10", because this read overwrites the
        // field initializer.
        mxpref = in.readString();
        ttl = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(type);
        dest.writeString(value);
        dest.writeString(mxpref);
        dest.writeValue(ttl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Host> CREATOR = new Creator<Host>() {
        @Override
        public Host createFromParcel(Parcel in) {
            return new Host(in);
        }

        @Override
        public Host[] newArray(int size) {
            return new Host[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMxpref() {
        return mxpref;
    }

    public void setMxpref(String mxpref) {
        this.mxpref = mxpref;
    }

    public Integer getTtl() {
        return ttl;
    }

    public void setTtl(Integer ttl) {
        this.ttl = ttl;
    }
}
