/*
 * Carries the user's input string, unchanged, to subscribers of this event.
 */
package com.evroria.android.event;

public class GetDomainAvailabilityEvent {
    private String mUserInput;

    public GetDomainAvailabilityEvent(String userInput){
        mUserInput = userInput;
    }

    public String getUserInput() {
        return mUserInput;
    }
}
