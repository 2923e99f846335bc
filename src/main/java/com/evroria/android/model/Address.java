/*
 * Holds one address record with plain getters and setters and converts it to and from a Parcel.
 * writeToParcel and the Parcel constructor must handle the same fields in the same order: eighteen
 * strings, then the two booleans as ints, then type. CREATOR is the hook the platform calls to
 * rebuild an Address from a parcel or to make arrays of them.
 */
package com.evroria.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A contact address profile. It travels between screens in Intents, so every field is parcelled.
 */
public class Address implements Parcelable {
    private String id;
    private String userName;
    private String addressName;
    private String firstName;
    private String lastName;
    private String jobTitle;
    private String organizationName;
    private String address1;
    private String address2;
    private String city;
    private String stateProvince;
    private String stateProvinceChoice;
    private String postalCode;
    private String country;
    private String phone;
    private String phoneExt;
    /**
     * Only fax has a non-null default in a new Address; the Parcel constructor overwrites it with
     * whatever was written, null included.
     */
    private String fax = "";
    private String emailAddress;
    /**
     * Both booleans travel as ints, 1 or 0 on write, and any non-zero value reads back as true.
     */
    private boolean defaultAddress;
    private boolean valid;
    /** 1 registrant, 2 tech, 3 admin, 4 billing, 5 aux billing. */
    private int type;

    public Address() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. A new field must go in at the same position
     * in both, or every later field is read shifted.
     */
    protected Address(Parcel in) {
        id = in.readString();
        userName = in.readString();
        addressName = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        jobTitle = in.readString();
        organizationName = in.readString();
        address1 = in.readString();
        address2 = in.readString();
        city = in.readString();
        stateProvince = in.readString();
        stateProvinceChoice = in.readString();
        postalCode = in.readString();
        country = in.readString();
        phone = in.readString();
        phoneExt = in.readString();
        fax = in.readString();
        emailAddress = in.readString();
        defaultAddress = in.readInt() != 0;
        valid = in.readInt() != 0;
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(userName);
        dest.writeString(addressName);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(jobTitle);
        dest.writeString(organizationName);
        dest.writeString(address1);
        dest.writeString(address2);
        dest.writeString(city);
        dest.writeString(stateProvince);
        dest.writeString(stateProvinceChoice);
        dest.writeString(postalCode);
        dest.writeString(country);
        dest.writeString(phone);
        dest.writeString(phoneExt);
        dest.writeString(fax);
        dest.writeString(emailAddress);
        dest.writeInt(defaultAddress ? 1 : 0);
        dest.writeInt(valid ? 1 : 0);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        // No file descriptors are held, so the contents flag is 0.
        return 0;
    }

    /**
     * Used when an Address is taken out of a parcel, such as an Intent extra, and to size arrays
     * of them.
     */
    public static final Creator<Address> CREATOR = new Creator<Address>() {
        @Override
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        @Override
        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * userName has a setter but no getter here; it is still parcelled.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAddressName() {
        return addressName;
    }

    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStateProvince() {
        return stateProvince;
    }

    public void setStateProvince(String stateProvince) {
        this.stateProvince = stateProvince;
    }

    public String getStateProvinceChoice() {
        return stateProvinceChoice;
    }

    public void setStateProvinceChoice(String stateProvinceChoice) {
        this.stateProvinceChoice = stateProvinceChoice;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhoneExt() {
        return phoneExt;
    }

    public void setPhoneExt(String phoneExt) {
        this.phoneExt = phoneExt;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * defaultAddress has a setter but no getter in this class; its value still travels in the
     * parcel.
     */
    public void setDefaultAddress(boolean defaultAddress) {
        this.defaultAddress = defaultAddress;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * No range check is done, so any int is stored and parcelled as given.
     */
    public void setType(int type) {
        this.type = type;
    }
}
