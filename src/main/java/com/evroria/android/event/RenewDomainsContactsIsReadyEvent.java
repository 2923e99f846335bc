/*
 * Carries one boolean, fixed at construction, telling subscribers whether the renewal contacts are
 * ready.
 */
package com.evroria.android.event;

public class RenewDomainsContactsIsReadyEvent {
    private boolean isReady;

    public RenewDomainsContactsIsReadyEvent(boolean isReady){
        this.isReady = isReady;
    }

    public boolean isReady(){
        return this.isReady;
    }
}
