/*
 * Carries the posting class's name, so subscribers can tell whose load-more request it is.
 */
package com.evroria.android.event;

public class LoadMoreEvent {
    private String mCallerClassName;

    public LoadMoreEvent(String callerClassName){
        mCallerClassName = callerClassName;
    }

    public String getCallerClassName() {
        return mCallerClassName;
    }
}
