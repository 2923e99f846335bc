/*
 * Carries the posting class's name, so subscribers can tell which screen's right text button
 * fired.
 */
package com.evroria.android.event;

public class ActionBarRightTextButtonEvent {
    private String mCallerClassName;

    public ActionBarRightTextButtonEvent(String callerClassName){
        mCallerClassName = callerClassName;
    }

    public String getCallerClassName() {
        return mCallerClassName;
    }
}
