package com.evroria.android.event;

public class DomainDetailSwitchEvent {
    private int mTag;
    private boolean mIsChecked;

    /**
     * The tag names the detail row whose switch moved; isChecked is its new state.
     */
    public DomainDetailSwitchEvent(int tag, boolean isChecked) {
        mTag = tag;
        mIsChecked = isChecked;
    }

    public int getTag() {
        return mTag;
    }

    public boolean isChecked() {
        return mIsChecked;
    }
}
