/*
 * Reports the running count of finished requests to the caller.
 */
package com.torbetro.psyciotherapy.room.callback;

public interface HttpIndexCallback {

    void requestCompletion(int httpIndex);
}
