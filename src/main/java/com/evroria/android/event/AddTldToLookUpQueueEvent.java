/*
 * Event object carrying one TLD string, set at construction and read through getTld.
 */
package com.evroria.android.event;

public class AddTldToLookUpQueueEvent {
    private String mTld;

    public AddTldToLookUpQueueEvent(String tld) {
        mTld = tld;
    }

    public String getTld() {
        return mTld;
    }
}
