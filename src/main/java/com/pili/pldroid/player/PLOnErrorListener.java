/*
 * Callback taking one integer error code, negative in every shown use.
 */
package com.pili.pldroid.player;

public interface PLOnErrorListener {
    void onError(int errorCode);
}
