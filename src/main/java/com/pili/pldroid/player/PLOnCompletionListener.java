/*
 * Callback with no arguments, fired when playback reaches its end.
 */
package com.pili.pldroid.player;

public interface PLOnCompletionListener {
    void onCompletion();
}
