/*
 * Carries the long id of the history entry that subscribers should remove.
 */
package com.evroria.android.event;

public class RemoveHistoryEvent {
    private long historyId;

    public RemoveHistoryEvent(long id){
        historyId = id;
    }

    public long getHistoryId(){
        return historyId;
    }
}
