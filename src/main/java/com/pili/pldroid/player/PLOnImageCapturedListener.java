/*
 * Callback receiving a captured frame's raw bytes, without size or format.
 */
package com.pili.pldroid.player;

public interface PLOnImageCapturedListener {
    void onImageCaptured(byte[] data);
}
