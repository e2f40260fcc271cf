/*
 * States a player reports, from IDLE through playback to DESTROYED after release.
 */
package com.pili.pldroid.player;

/**
 * 播放器状态
 */
public enum PlayerState {
    DESTROYED,
    IDLE,
    PREPARING,
    PREPARED,
    PLAYING,
    PAUSED,
    COMPLETED,
    BUFFERING,
    RECONNECTING,
    PLAYING_CACHE,
    ERROR
}
