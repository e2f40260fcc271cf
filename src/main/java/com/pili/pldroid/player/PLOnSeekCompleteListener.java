/*
 * Callback with no arguments, signalling that a requested seek has finished.
 */
package com.pili.pldroid.player;

public interface PLOnSeekCompleteListener {
    void onSeekComplete();
}
