package com.pili.pldroid.player;

/**
 * The player's public name; MediaPlayer uses its class name as the wake lock's tag.
 */
public class PLMediaPlayer {
}
