/*
 * Stand-in for an outside instrumentation library that can't be had here. It only logs, under its
 * own tag, what the player tells it.
 */
package cdn.youga.instrument;

import android.util.Log;

import java.util.Map;

public class MediaPlayerInstrument {

    private static final String TAG = "MediaPlayerInstrument";

    public static void setDataSource(String url, Map<String, String> headers, Object player) {
        Log.d(TAG, "setDataSource " + url + " " + headers + " " + player);
    }

    public static void prepareAsync(Object player) {
        Log.d(TAG, "prepareAsync " + player);
    }

    public static void play(Object player) {
        Log.d(TAG, "play " + player);
    }

    public static void postEventFromNative(Object weakRef, int what, int arg1, int arg2, Object obj) {
        Log.d(TAG, "postEventFromNative " + what + ", " + arg1 + ", " + arg2 + ", " + obj);
    }
}
