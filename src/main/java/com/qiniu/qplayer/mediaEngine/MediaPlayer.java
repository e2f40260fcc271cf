/*
 * Wraps a native playback engine behind a player API. Public calls either go straight to the
 * engine through JNI, or, while an open is in progress or queued commands are draining, are stored
 * as named PendingCommand objects and replayed in order once the open finishes. The engine reports
 * back through the static videoDataFromNative, audioDataFromNative and postEventFromNative
 * callbacks. These resolve a weak reference to the player, update the shared state field and
 * cached stream figures, and forward events to listeners, most of them posted to the main looper.
 * The inner AudioRenderer builds an AudioTrack when the engine reports the audio format and feeds
 * it the PCM the engine delivers. Calls run in the order constructor, setDataSource, prepareAsync,
 * then playback commands, with release last.
 */
package com.qiniu.qplayer.mediaEngine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import cdn.youga.instrument.MediaPlayerInstrument;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.pili.pldroid.player.PLOnVideoFrameListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.common.Util;
import com.pili.pldroid.player.common.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for playing audio and video.
 */
public class MediaPlayer {

    static {
        System.loadLibrary("QPlayer");
    }

    /**
     * Engine handle returned by nativeInit and passed to every native call; release sets it back
     * to 0, which setPlaySpeed checks before acting.
     */
    private long nativeHandle = 0;
    private Context appContext;
    private boolean hardwareDecode = false, fastOpen = false;
    private String dataSource;
    private PowerManager.WakeLock wakeLock = null;
    private boolean looping = false;
    /**
     * Wall-clock time of the last open or seek; first-frame and prepared durations are measured
     * from it.
     */
    private long actionStartTime = -1;
    /**
     * Starts as DESTROYED, becomes IDLE in init and DESTROYED again in release; both public calls
     * and native events move it, and PREPARING makes commands queue.
     */
    private PlayerState state = PlayerState.DESTROYED;
    /**
     * Set when the engine reports buffering start, so the buffering-end info can carry the elapsed
     * milliseconds.
     */
    private long bufferingStartTime = -1;
    /**
     * Parsed from the engine's metadata event; stays null until that event arrives, which is when
     * getMetadata returns null.
     */
    private JSONObject metadata;

    /**
     * resumeNeeded is set by pause on a live stream and consumed by the next start.
     */
    private boolean liveStreaming = false, resumeNeeded = false;
    /**
     * -1 means "not set"; handlePrepared only re-sends a value that is not -1.
     */
    private int volume = -1, accurateSeek = -1;
    /**
     * maxOpenRetries keeps the configured count so handlePrepared can refill openRetriesLeft after
     * each open that succeeds.
     */
    private int maxOpenRetries = 0, openRetriesLeft = 0;
    private int videoFrameWidth = 0, videoFrameHeight = 0, audioCacheSize = 0, videoCacheSize = 0;
    private int audioCacheCount = 0, videoCacheCount = 0;
    private int sampleRate, channelCount;
    private boolean videoDataCallback = false, audioDataCallback = false;
    private boolean videoRenderExternal = false, audioRenderExternal = false;
    /**
     * seekFinished is false from a started seek until seek completion, seek failure or stop; while
     * it is false, further seeks are refused.
     */
    private boolean videoRenderingStarted = false, audioRenderingStarted = false, seekFinished = true;
    /**
     * Set when an open fails with the retryable code; runPendingCommands(true) reopens only while
     * it is set and retries remain.
     */
    private boolean openRetryPending = false;
    /**
     * Last network identity seen, used by the connectivity receiver to tell a real change from a
     * repeated broadcast.
     */
    private String networkInfo = null;
    private AudioRenderer audioRenderer;
    /**
     * Commands deferred while preparing or while the queue drains, replayed in order by
     * runPendingCommands.
     */
    private Queue<PendingCommand> pendingCommands;
    /**
     * The command being replayed; shouldQueueCommand lets exactly one call with this name through
     * so the replay does not queue itself again.
     */
    private PendingCommand currentCommand;
    /**
     * True while runPendingCommands is draining, so calls made meanwhile join the queue behind the
     * ones already in it.
     */
    private boolean commandRunning = false;

    private PLOnPreparedListener onPreparedListener;
    private PLOnInfoListener onInfoListener;
    private PLOnCompletionListener onCompletionListener;
    private PLOnErrorListener onErrorListener;
    private PLOnBufferingUpdateListener onBufferingUpdateListener;
    private PLOnVideoSizeChangedListener onVideoSizeChangedListener;
    private PLOnSeekCompleteListener onSeekCompleteListener;
    private PLOnVideoFrameListener onVideoFrameListener;
    private PLOnAudioFrameListener onAudioFrameListener;
    private PLOnImageCapturedListener onImageCapturedListener;

    /**
     * Builds the engine with init, applies the options to it, then starts listening for
     * connectivity broadcasts. The command queue is created last, so nothing in init or
     * applyOptions can reach it.
     */
    public MediaPlayer(Context context, AVOptions options)
    {
        // init gives the engine its output format, so the codec option is read before it.
        hardwareDecode = options != null && options.getInteger("mediacodec", 0) != 0;
        init(context);
        applyOptions(options);

        // The receiver compares each broadcast with networkInfo, which init has already filled.
        if (context != null && connectivityReceiver != null) {
            appContext.registerReceiver(connectivityReceiver,
            new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }

        pendingCommands = new ConcurrentLinkedQueue<PendingCommand>();
    }

    /**
     * Tears down in this order: receiver, engine handle, audio track, command queue, wake lock,
     * then the state. A second call reports -2008 and returns without touching anything.
     */
    public void release() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
            return;
        }

        Logger.i("QPlayer", "release + State: " + state);

        // The teardown runs under the instance lock, and the handle is zeroed right after
        // nativeUninit so later native calls do not get the freed handle.
        synchronized (this) {
            if (appContext != null && connectivityReceiver != null) {
                appContext.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }

            nativeUninit(nativeHandle);
            nativeHandle = 0;

            if (audioRenderer != null) {
                audioRenderer.releaseTrack();
                audioRenderer = null;
            }

            // Dropping queued commands and the replay marker keeps stale work from running on the
            // torn-down player.
            pendingCommands.clear();
            currentCommand = null;
            commandRunning = false;
            stayAwake(false);

            state = PlayerState.DESTROYED;
        }

        Logger.i("QPlayer", "release -");
    }

    /**
     * Records the URL and, when headers are given, hands them to the engine as one string. While
     * an open is pending the whole call, headers included, is queued and replayed later.
     */
    public void setDataSource(final String url, final Map<String, String> headers) {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("setDataSource")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setDataSource(url, headers);
                }
            };

            pendingCommands.add(new PendingCommand(r, "setDataSource"));
            Logger.i("QPlayer", "setDataSource *");
        } else {
            // Each entry becomes "Key: Value" followed by CRLF; for example {"Referer": "a"} gives
            // "Referer: a\r\n". Map iteration order decides the line order.
            if (headers != null) {
                StringBuilder sb = new StringBuilder();

                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                }

                setNativeParamString(285213189, sb.toString());
            }

            dataSource = url;

            Logger.i("QPlayer", "setDataSource: " + dataSource + " State: " + state);
        }

        // Runs on every path, including the destroyed and queued ones, so a queued call that is
        // later replayed reaches it twice.
        MediaPlayerInstrument.setDataSource(url, headers, this);
    }

    /**
     * Passes the surface, or null, to the engine right away unless commands are being queued.
     */
    public void setSurface(final Surface surface) {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("setSurface")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setSurface(surface);
                }
            };

            pendingCommands.add(new PendingCommand(r, "setSurface"));
            Logger.i("QPlayer", "setSurface *");
        } else {
            Logger.i("QPlayer", "setSurface + State: " + state);
            nativeSetView(nativeHandle, surface);
            Logger.i("QPlayer", "setSurface -");
        }
    }

    /**
     * A null holder clears the surface; otherwise the holder's surface is used.
     */
    public void setDisplay(SurfaceHolder sh) {
        if (sh == null) {
            setSurface(null);
        } else {
            setSurface(sh.getSurface());
        }
    }

    /**
     * Replaces any existing wake lock with a new one of the given mode and re-acquires it only if
     * the old one was held, so playback that was keeping the device awake stays awake.
     */
    public void setWakeMode(Context context, int mode) {
        boolean wasHeld = false;

        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wasHeld = true;
                wakeLock.release();
            }

            wakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the caller's mode. Because the lock is not
        // reference-counted, one release drops it however many times it was acquired.
        wakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, PLMediaPlayer.class.getName());
        wakeLock.setReferenceCounted(false);

        if (wasHeld) {
            wakeLock.acquire();
        }
    }

    /**
     * Does nothing until setWakeMode has created a lock. Checking isHeld first keeps repeated
     * start or pause calls from acquiring or releasing twice.
     */
    private void stayAwake(boolean awake) {
        if (wakeLock == null) {
            return;
        }

        if (awake && !wakeLock.isHeld()) {
            wakeLock.acquire();
        } else if (!awake && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * The flag is stored locally and sent to the engine at once; this call does not go through the
     * command queue.
     */
    public void setLooping(boolean looping) {
        Logger.i("QPlayer", "setLooping " + looping);
        this.looping = looping;
        setNativeParam(285213504, looping ? 1 : 0);
    }

    /**
     * Starts an asynchronous open of the recorded URL. Success is reported later by the engine's
     * open-complete event, which leads to handlePrepared; a failure event leads to handleError(-2)
     * and possibly a retry.
     */
    public void prepareAsync() {
        // This check runs before the destroyed check, so calling after release without a data
        // source throws instead of reporting -2008.
        if (dataSource == null) {
            throw new IllegalStateException("must call setDataSource first !");
        }

        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("prepareAsync")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    prepareAsync();
                }
            };

            pendingCommands.add(new PendingCommand(r, "prepareAsync"));
            Logger.i("QPlayer", "prepareAsync *");
        } else {
            int ret;

            Logger.i("QPlayer", "prepareAsync State: " + state);

            // Cleared on each open so the first-audio and first-video info events fire again for
            // the new stream, timed from actionStartTime.
            videoRenderingStarted = false;
            audioRenderingStarted = false;
            actionStartTime = System.currentTimeMillis();
            state = PlayerState.PREPARING;
            // With fast-open set in the options, a non-zero flag goes to nativeOpen; otherwise 0.
            ret = nativeOpen(nativeHandle, dataSource, fastOpen ? 33554432 : 0);

            if (ret != 0) {
                Logger.e("QPlayer", "Invalid surfaceHolder");
                // The open is over, so later commands run instead of queuing behind it.
                state = PlayerState.ERROR;
                commandRunning = false;
                handleError(-1);
            } else {
                Logger.i("QPlayer", "nativeOpen: " + ret);

                // External-render flags are only sent when a data callback or external rendering
                // was requested, and only after nativeOpen succeeds.
                if (videoDataCallback || videoRenderExternal) {
                    setNativeParam(285213488, videoRenderExternal ? 1 : 0);
                }

                if (audioDataCallback || audioRenderExternal) {
                    setNativeParam(285213489, audioRenderExternal ? 1 : 0);
                }
            }
        }

        MediaPlayerInstrument.prepareAsync(this);
    }

    /**
     * Marks the player PLAYING and holds the wake lock before asking the engine to play.
     */
    public void start() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("start")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    start();
                }
            };

            pendingCommands.add(new PendingCommand(r, "start"));
            Logger.i("QPlayer", "start *");
        } else {
            Logger.i("QPlayer", "start + State: " + state);

            state = PlayerState.PLAYING;
            stayAwake(true);

            // After a pause on a live stream, the engine gets this parameter before playing again;
            // the flag is then cleared so the step runs once per pause.
            if (liveStreaming && resumeNeeded) {
                setNativeParam(285212709, 0);
                resumeNeeded = false;
            }
            
            nativePlay(nativeHandle);
            Logger.i("QPlayer", "start -");
        }

        MediaPlayerInstrument.play(this);
    }

    /**
     * Marks the player PAUSED, lets the wake lock go, pauses the engine and, on a live stream,
     * arranges the resume step in start.
     */
    public void pause() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("pause")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    pause();
                }
            };

            pendingCommands.add(new PendingCommand(r, "pause"));
            Logger.i("QPlayer", "pause *");
        } else {
            Logger.i("QPlayer", "pause + State: " + state);
            state = PlayerState.PAUSED;
            stayAwake(false);
            nativePause(nativeHandle);

            if (liveStreaming) {
                resumeNeeded = true;
            }

            Logger.i("QPlayer", "pause -");
        }
    }

    /**
     * Stop leaves the state COMPLETED, the same state the engine's end-of-stream event sets.
     */
    public void stop() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("stop")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    stop();
                }
            };

            pendingCommands.add(new PendingCommand(r, "stop"));
            Logger.i("QPlayer", "stop *");
        } else {
            Logger.i("QPlayer", "stop + State: " + state);
            state = PlayerState.COMPLETED;
            stayAwake(false);
            // Resetting this lets a seek begin after stop even if the previous seek never reported
            // completion.
            seekFinished = true;
            nativeStop(nativeHandle);
            Logger.i("QPlayer", "stop -");
        }
    }

    /**
     * PLAYING_CACHE, entered when frames resume during a reconnect, counts as playing.
     */
    public boolean isPlaying() {
        return state == PlayerState.PLAYING || state == PlayerState.PLAYING_CACHE;
    }

    public PlayerState getState2() {
        return state;
    }

    /**
     * Only one seek is in flight at a time. During PREPARING the seek is queued and replayed after
     * prepare; once a seek starts, seekFinished stays false until the engine's completion or
     * failure event.
     */
    public void seekTo(final int position) {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (seekFinished == false) {
            postInfo(this, 565, 0);
        } else if (state == PlayerState.PREPARING) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    seekTo(position);
                }
            };

            pendingCommands.add(new PendingCommand(r, "seekTo"));
            Logger.i("QPlayer", "seekTo *");
        } else {
            Logger.i("QPlayer", "seekTo " + position);
            actionStartTime = System.currentTimeMillis();
            seekFinished = false;
            nativeSetPos(nativeHandle, position);
            Logger.i("QPlayer", "seekTo -");
        }
    }

    //获取当前播放的时间
    public long getCurrentPosition() {
        // Read from the engine on each call, with no state check.
        return nativeGetPos(nativeHandle);
    }

    //获取播放的总时间
    public long getDuration() {
        return nativeGetDuration(nativeHandle);
    }

    public int getVideoFrameWidth() {
        return videoFrameWidth;
    }

    public int getVideoFrameHeight() {
        return videoFrameHeight;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getAudioCacheSize() {
        return audioCacheSize;
    }

    public int getVideoCacheSize() {
        return videoCacheSize;
    }

    public int getAudioCacheCount() {
        return audioCacheCount;
    }

    public int getVideoCacheCount() {
        return videoCacheCount;
    }

    public String getDataSource() {
        return dataSource;
    }

    public boolean isLooping() {
        return looping;
    }

    /**
     * Reads an engine value directly when nothing is queuing. When the call is queued it returns
     * -1, and the value read by the later replay is not returned anywhere.
     */
    public long getRtmpAudioTimestamp() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
            return -1;
        } else if (shouldQueueCommand("getRtmpAudioTimestamp")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getRtmpAudioTimestamp();
                }
            };

            pendingCommands.add(new PendingCommand(r, "getRtmpAudioTimestamp"));
            Logger.i("QPlayer", "getRtmpAudioTimestamp *");

            return -1;
        } else {
            return getNativeParam(285212787, 0);
        }
    }

    /**
     * Same flow as the audio timestamp, with its own engine key and -1 when destroyed or queued.
     */
    public long getRtmpVideoTimestamp() {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
            return -1;
        } else if (shouldQueueCommand("getRtmpVideoTimestamp")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    getRtmpVideoTimestamp();
                }
            };

            pendingCommands.add(new PendingCommand(r, "getRtmpVideoTimestamp"));
            Logger.i("QPlayer", "getRtmpVideoTimestamp *");

            return -1;
        } else {
            return getNativeParam(285212788, 0);
        }
    }

    /**
     * Ignored on live streams, before a native handle exists and after release. Returns false
     * whenever the speed was not applied right away, including when it is queued.
     */
    public boolean setPlaySpeed(final int speed) {
        if (nativeHandle != 0 && !liveStreaming) {
            if (shouldQueueCommand("setPlaySpeed")) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        setPlaySpeed(speed);
                    }
                };

                pendingCommands.add(new PendingCommand(r, "setPlaySpeed"));
                Logger.i("QPlayer", "setPlaySpeed *");

                return false;
            } else {
                setNativeParam(285212674, speed);
                Logger.i("QPlayer", "setPlaySpeed: " + speed);

                return true;
            }
        }

        return false;
    }

    /**
     * Scales the level to a percentage for the engine and keeps it in volume, so handlePrepared
     * can re-send it after each open.
     */
    public void setVolume(final float level) {
        if (state == PlayerState.DESTROYED) {
            handleError(-2008);
        } else if (shouldQueueCommand("setVolume")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setVolume(level);
                }
            };

            pendingCommands.add(new PendingCommand(r, "setVolume"));
            Logger.i("QPlayer", "setVolume *");
        } else {
            if (level >= 0) {
                // For example, 0.5 becomes 50 and 1.0 becomes 100; levels above 1 are not clamped
                // here.
                volume = (int) (level * 100);
                setNativeParam(257, volume);
            } else {
                Logger.e("QPlayer", "Invalid volume value");
            }
        }
    }

    /**
     * Neither destroyed nor handle checks apply; the call goes to the queue or straight to the
     * engine.
     */
    public void setVideoEnabled(final boolean enable) {
        if (shouldQueueCommand("setVideoEnabled")) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    setVideoEnabled(enable);
                }
            };

            pendingCommands.add(new PendingCommand(r, "setVideoEnabled"));
            Logger.i("QPlayer", "setVideoEnabled *");
        } else {
            // The engine value is inverted: enabling sends 0 and disabling sends 1.
            setNativeParam(285212675, enable ? 0 : 1);
        }
    }

    /**
     * Builds a new string map from the parsed metadata on each call, so callers can change it
     * freely.
     */
    public HashMap<String, String> getMetadata() {
        HashMap<String, String> map;

        if (metadata == null) {
            Logger.e("QPlayer", "Null metadata");
            return null;
        }

        map = new HashMap<String, String>();

        Iterator<String> iter = metadata.keys();

        // A key whose value cannot be read as a string is logged and skipped, and the loop moves
        // on to the next key.
        while (iter.hasNext()) {
            try {
                String key = iter.next();
                String value = metadata.getString(key);

                map.put(key, value);
            } catch (JSONException e) {
                Logger.e("QPlayer", "Error when parsing metadata");
            }
        }

        return map;
    }

    /**
     * The captured image comes back later through videoDataFromNative with flag 16 and is passed
     * to the image listener.
     */
    public void captureImage(long timestamp) {
        Logger.i("QPlayer", "captureImage +");
        setNativeParamLong(285213456, timestamp);
    }

    /**
     * The rectangle is sent as a four-int array in x, y, width, height order.
     */
    public void setVideoArea(int x, int y, int width, int height) {
        Logger.i("QPlayer", "setVideoArea +");
        nativeSetParam(nativeHandle, 285212689, 0, new int[] {x, y, width, height});
        Logger.i("QPlayer", "setVideoArea -");
    }

    /**
     * Applies only the keys present in the options, except for the four data and render flags at
     * the end, which are reassigned on every call. Native settings go to the engine at once; other
     * values are kept in fields and used later by prepareAsync, handlePrepared or the event
     * handler.
     */
    public void applyOptions(AVOptions avOpt) {
        int val;

        if (avOpt == null) {
            Logger.i("QPlayer", "Null AVOptions param");
            return;
        }

        // The engine receives Logger.ASSERT minus the chosen level, while the Java logger takes
        // the level as given.
        if (avOpt.containsKey("log-level")) {
            val = avOpt.getInteger("log-level", 2);
            Logger.setLevel(val);
            setNativeParam(285213472, Logger.ASSERT - val);
        }

        if (avOpt.containsKey("dns-server")) {
            String server = avOpt.getString("dns-server");
            setNativeParamString(285213192, server);
        }

        // Each domain is sent as a separate call with the same key, so the engine receives them
        // one at a time in array order.
        if (avOpt.containsKey("domain-list")) {
            String[] domains = avOpt.getStringArray("domain-list");

            if (domains != null && domains.length > 0) {
                for (String domain: domains) {
                    setNativeParamString(285213193, domain);
                }
            }
        }

        // Both counters start at the configured value; the second is used up by retries and
        // refilled on each successful prepare.
        if (avOpt.containsKey("open-retry-times")) {
            maxOpenRetries = avOpt.getInteger("open-retry-times");
            openRetriesLeft = avOpt.getInteger("open-retry-times");
            Logger.i("QPlayer", "setAVOptions open retry times: " + openRetriesLeft);
        }

        if (avOpt.containsKey("accurate-seek")) {
            accurateSeek = avOpt.getInteger("accurate-seek");
            Logger.i("QPlayer", "setAVOptions seek mode " + accurateSeek);
        }

        if (avOpt.containsKey("live-streaming")) {
            liveStreaming = avOpt.getInteger("live-streaming", 0) == 1;
        }

        // This can only turn hardware decoding on. The constructor already read this key before
        // init, so changing it here does not change the output format chosen in init.
        if (avOpt.containsKey("mediacodec")) {
            if (avOpt.getInteger("mediacodec") != 0) {
                hardwareDecode = true;
            }

            Logger.i("QPlayer", "setAVOptions Hardware Decode: " + hardwareDecode);
        }

        if (avOpt.containsKey("timeout")) {
            val = avOpt.getInteger("timeout");
            setNativeParam(285213184, val);
            Logger.i("QPlayer", "setAVOptions KEY_PREPARE_TIMEOUT: " + val);
        }

        if (avOpt.containsKey("cache-buffer-duration")) {
            val = avOpt.getInteger("cache-buffer-duration", 500);
            setNativeParam(285213202, val);
            Logger.i("QPlayer", "setAVOptions KEY_CACHE_BUFFER_DURATION: " + val);
        }

        if (avOpt.containsKey("max-cache-buffer-duration")) {
            val = avOpt.getInteger("max-cache-buffer-duration", 2000);
            setNativeParam(285213201, val);
            Logger.i("QPlayer", "setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + val);
        }

        if (avOpt.containsKey("drm-key")) {
            byte[] key = avOpt.getByteArray("drm-key");
            nativeSetParam(nativeHandle, 285213441, 0, key);
            Logger.i("QPlayer", "setAVOptions KEY_DRM_KEY");
        }

        // The cache extension, if given, is sent before the cache mode and directory; without
        // cache-dir, cache-ext is ignored.
        if (avOpt.containsKey("cache-dir")) {
            String cacheDir = avOpt.getString("cache-dir");

            if (avOpt.containsKey("cache-ext")) {
                String ext = avOpt.getString("cache-ext");
                setNativeParamString(285212770, ext);
                Logger.i("QPlayer", "setAVOptions cache ext: " + ext);
            }

            setNativeParam(285212768, 6);
            setNativeParamString(285212769, cacheDir);
            Logger.i("QPlayer", "setAVOptions cache dir: " + cacheDir);
        }

        if (avOpt.containsKey("prefer-format")) {
            val = avOpt.getInteger("prefer-format");
            setNativeParam(285212752, val);
            Logger.i("QPlayer", "setAVOptions prefer format: " + val);
        }

        // The key's presence alone turns fast open on; its value is not read.
        if (avOpt.containsKey("fast-open")) {
            fastOpen = true;
        }

        // Absent keys default to 0, so a later applyOptions call without these keys turns the
        // callbacks and external rendering off again.
        videoDataCallback = avOpt.getInteger("video-data-callback", 0) == 1;
        audioDataCallback = avOpt.getInteger("audio-data-callback", 0) == 1;
        videoRenderExternal = avOpt.getInteger("video-render-external", 0) == 1;
        audioRenderExternal = avOpt.getInteger("audio-render-external", 0) == 1;

        Logger.i("QPlayer", "setAVOptions [v_callback, a_callback, v_render, a_render]: " + 
            videoDataCallback + ", " + audioDataCallback + ", " + videoRenderExternal + ", " + audioRenderExternal);
    }

    /**
     * Each listener setter replaces the previous listener; passing null stops that kind of event
     * from being delivered.
     */
    public void setOnPreparedListener(PLOnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnInfoListener(PLOnInfoListener listener) {
        onInfoListener = listener;
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnVideoSizeChangedListener(PLOnVideoSizeChangedListener listener) {
        onVideoSizeChangedListener = listener;
    }

    public void setOnSeekCompleteListener(PLOnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnVideoFrameListener(PLOnVideoFrameListener listener) {
        onVideoFrameListener = listener;
    }

    public void setOnAudioFrameListener(PLOnAudioFrameListener listener) {
        onAudioFrameListener = listener;
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
        onImageCapturedListener = listener;
    }

    /**
     * 1. 保存外部的上下文，内部会获取文件的路径
     * 2. 通过 nativeInit 初始化本地播放器
     * 3. 创建音频渲染器
     * 4. 获取当前网络连接的信息
     * 5. 把设备和应用的信息传给 native 层
     * 6. 设置当前播放的状态
     * 7. 通过jni的方式来验证当前的jar包和c代码是否对应
     */
    private void init(Context context) {
        Logger.i("QPlayer", "init: 2.1.1, QPlayer-v1.1.0.62, 16842814");

        int videoOutputFormat = 0;

        appContext = context.getApplicationContext();

        // The library path is the parent of the app's files directory plus "/lib/".
        String libPath = context.getFilesDir().getParent() + "/lib/";

        if (hardwareDecode) {
            videoOutputFormat = 16777216;
        }

        // The engine gets a weak reference, so its callbacks do not keep the player reachable;
        // each static callback returns early once the player has been collected.
        nativeHandle = nativeInit(new WeakReference<MediaPlayer>(this), libPath, videoOutputFormat);
        audioRenderer = new AudioRenderer(appContext, this);
        networkInfo = queryNetworkType();
        reportDeviceInfo();

        state = PlayerState.IDLE;

        // The engine's reported value is compared with the constant in the log line above; on a
        // mismatch -9527 is reported, but the handle is kept and the state stays IDLE.
        if (16842814 != getNativeParam(272, 0)) {
            handleError(-9527);
            return;
        }

        Logger.i("QPlayer", "init done: " + nativeHandle);
    }

    /**
     * These helpers all pass the current handle. Int values travel in the val argument with a null
     * object, while long and string values travel as the object with val 0.
     */
    private int getNativeParam(int key, int defVal) {
        return nativeGetParam(nativeHandle, key, defVal, null);
    }

    private void setNativeParam(int key, int val) {
        nativeSetParam(nativeHandle, key, val, null);
    }

    private void setNativeParamLong(int key, long val) {
        nativeSetParam(nativeHandle, key, 0, val);
    }

    private void setNativeParamString(int key, String str) {
        nativeSetParam(nativeHandle, key, 0, str);
    }

    /**
     * Called by the engine with frame data. Flag 16 marks a captured image; every other flag is a
     * video frame, passed on with the last size the engine reported.
     */
    private static void videoDataFromNative(Object weakRef, byte[] buf, int size, long pts, int flag) {
        MediaPlayer player = (MediaPlayer) ((WeakReference) weakRef).get();

        if (player == null) {
            return;
        }

        // 截图结果
        if (flag == 16) {
            player.dispatchImage(buf);
            Logger.i("QPlayer", "captureImage -");
            return;
        }

        // Width and height come from the size event; before that event they are 0.
        player.dispatchVideoFrame(buf, size, player.getVideoFrameWidth(), player.getVideoFrameHeight(), flag, pts);
    }

    /**
     * Called by the engine with decoded audio. The PCM is played through the renderer's track if
     * one exists, then handed to the audio frame listener.
     */
    private static void audioDataFromNative(Object weakRef, byte[] buf, int size, long pts) {
        MediaPlayer player = (MediaPlayer) ((WeakReference) weakRef).get();

        if (player == null) {
            return;
        }

        // There is no track until the audio-format event starts one, so earlier samples are only
        // passed to the listener.
        if (player.audioRenderer.getTrack() != null) {
            player.audioRenderer.writeSamples(buf, size);
        }

        // The format passed to the listener is 16, which matches the 16-bit PCM encoding the track
        // is built with.
        player.dispatchAudioFrame(buf, size, player.getSampleRate(), player.getChannelCount(), 16, pts);
    }

    // NDK 回调到 JAVA 的事件处理
    private static void postEventFromNative(Object weakRef, int what, int arg1, int arg2, Object obj) {
        // Maps each engine event code to a state change, a cached value and a listener call. Codes
        // not listed fall through to default and are ignored. The instrumentation hook sees every
        // event, even when the player has been collected.
        MediaPlayerInstrument.postEventFromNative(weakRef, what, arg1, arg2, obj);
        MediaPlayer player = (MediaPlayer) ((WeakReference) weakRef).get();

        Logger.i("QPlayer", "postEventFromNative: " + Integer.toHexString(what) + ", " + arg1 + ", " + arg2);

        if (player == null) {
            return;
        }

        switch (what) {
        // 读取或连接失败，进入重连
        case 285212674:
        case 285212752:
        case 285212753:
        case 285278210:
        case 285278215:
        case 285278216:
            // A read or connect failure during the initial open leaves the state PREPARING, so
            // commands keep queuing; otherwise the player moves to RECONNECTING until frames
            // resume.
            if (player.state != PlayerState.PREPARING) {
                player.state = PlayerState.RECONNECTING;
            }

            player.handleError(-3);
            break;
        // These codes all reach the info listener as what 200 with the engine's arg1 as extra.
        case 285212675:
        case 285212754:
        case 285278211:
        case 285278217:
            player.postInfo(player, 200, arg1);
            break;
        // 缓冲进度
        case 285212768:
            player.postBufferingUpdate(100);
            break;
        // This code carries a percentage in arg1, while the one above always reports 100.
        case 285212769:
            player.postBufferingUpdate(arg1);
            break;
        // 元数据
        case 285278214:
            // Metadata arrives as a JSON string. On a parse error the previous metadata stays in
            // place and no info is posted.
            try {
                player.metadata = new JSONObject((String) obj);
                Logger.i("QPlayer", "length = " + player.metadata.length());
                player.postInfo(player, 340, 0);
            } catch (JSONException e) {
                Logger.e("QPlayer", "JsonException when parsing metadata");
            }

            break;
        // Only arg1 equal to 2 posts buffering-start info (701); other values are ignored.
        case 285343746:
            if (arg1 == 2) {
                player.postInfo(player, 701, 0);
            }

            break;
        // The state becomes ERROR before the listener is told, so isPlaying is already false when
        // onError runs.
        case 335544321:
            player.state = PlayerState.ERROR;
            player.handleError(-2003);
            break;
        // 音频开始渲染
        case 353370113:
            // First audio output after an open posts 10002 with the milliseconds since the open;
            // for example, an open at 1000 and audio at 1350 gives 350. Every audio-start event
            // also posts 702.
            if (!player.audioRenderingStarted) {
                player.audioRenderingStarted = true;
                player.postInfo(player, 10002, (int)(System.currentTimeMillis() - player.actionStartTime));
            }

            player.postInfo(player, 702, 0);
            break;
        // 音频格式
        case 353370115:
            // Non-positive rates or channel counts are ignored, and the previous track keeps
            // playing.
            if (arg1 > 0 && arg2 > 0) {
                player.sampleRate = arg1;
                player.channelCount = arg2;

                // The || order matters: startTrack returns -1 and leaves no track on failure, so
                // the track is only read after a 0 return.
                if (player.audioRenderer.startTrack(arg1, arg2) != 0 ||
                    player.audioRenderer.getTrack().getState() == AudioTrack.STATE_UNINITIALIZED) {
                    player.handleError(-4410);
                }
            }

            break;
        // A first decoded audio frame posts 10005; if it arrives during a reconnect, the player
        // counts as playing from cache.
        case 353370116:
            player.postInfo(player, 10005, arg1);

            if (player.state == PlayerState.RECONNECTING) {
                player.state = PlayerState.PLAYING_CACHE;
            }

            break;
        // 视频开始渲染
        case 354418689:
            if (!player.videoRenderingStarted) {
                player.videoRenderingStarted = true;
                player.postInfo(player, 3, (int)(System.currentTimeMillis() - player.actionStartTime));
            }

            player.postInfo(player, 702, 0);
            break;
        // 视频尺寸
        case 354418691:
            // The size is stored before the listener hears of it, so frame callbacks and getters
            // already see the new dimensions.
            if (arg1 > 0 && arg2 > 0) {
                player.videoFrameWidth = arg1;
                player.videoFrameHeight = arg2;
                player.postVideoSizeChanged(arg1, arg2);
            }

            break;
        case 354418692:
            player.postInfo(player, 10004, arg1);

            if (player.state == PlayerState.RECONNECTING) {
                player.state = PlayerState.PLAYING_CACHE;
            }

            break;
        case 354418693:
            player.postInfo(player, 10001, arg1);
            break;
        // 打开完成
        case 369098753:
            player.handlePrepared();
            break;
        // 打开失败，超时时可重试
        case 369098754:
            // Unless this open failure carries the retryable arg1 code and retries remain, the
            // state becomes ERROR and no retry is pending.
            if (player.openRetriesLeft <= 0 || arg1 != -2147483632) {
                player.openRetryPending = false;
                player.state = PlayerState.ERROR;
            }

            // The retryable code always sets the pending flag, even when retries are used up;
            // runPendingCommands then finds no retries left and drains the queue instead.
            if (arg1 == -2147483632) {
                player.openRetryPending = true;
            }

            // handleError(-2) runs runPendingCommands(true). For example, with three retries
            // allowed, three retryable failures each reopen; the fourth sets ERROR and drains the
            // queue.
            player.handleError(-2);
            break;
        // seek 完成
        case 369098757:
            player.handleSeekComplete();
            break;
        // seek 失败
        case 369098758:
            player.state = PlayerState.ERROR;
            player.handleError(-4);
            break;
        // 播放结束
        case 369098759:
            // arg1 0 is a real end, which sets COMPLETED and notifies completion; arg1 1 only
            // posts info 1345; any other value is ignored.
            switch(arg1) {
            case 0:
                player.state = PlayerState.COMPLETED;
                player.postCompletion(player);
                break;
            case 1:
                player.postInfo(player, 1345, 0);
                break;
            default:
                break;
            }
            break;
        case 402653187:
            player.postInfo(player, 10003, arg1);
            break;
        // Each cache figure is stored for its getter and also posted as info with its own code
        // from 20001 to 20004.
        case 402653188:
            player.audioCacheCount = arg1;
            player.postInfo(player, 20002, arg1);
            break;
        case 402653189:
            player.videoCacheCount = arg1;
            player.postInfo(player, 20004, arg1);
            break;
        case 402653190:
            player.audioCacheSize = arg1;
            player.postInfo(player, 20001, arg1);
            break;
        case 402653191:
            player.videoCacheSize = arg1;
            player.postInfo(player, 20003, arg1);
            break;
        // 开始缓冲
        case 402653206:
            // The buffering start time is kept so the matching end event can report how long
            // buffering took.
            player.state = PlayerState.BUFFERING;
            player.bufferingStartTime = System.currentTimeMillis();
            player.postInfo(player, 701, arg1);
            break;
        // 缓冲结束
        case 402653207:
            // Buffering end sets PLAYING whatever the state was before, and posts 702 with the
            // milliseconds since buffering started.
            player.state = PlayerState.PLAYING;
            player.postInfo(player, 702, (int)(System.currentTimeMillis() - player.bufferingStartTime));
            break;
        default:
            break;
        }
    }

    /**
     * Reacts to connectivity broadcasts by comparing their extra info with networkInfo; on a
     * change it re-reports network details to the engine and sends the network-change parameter.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
                return;
            }

            String info = intent.getStringExtra("extraInfo");

            // A null extra triggers no report. The field is still overwritten with null, so the
            // next non-null value always counts as a change.
            if (info != null && !info.equals(networkInfo)) {
                Logger.i("QPlayer", "onNetworkChanged !");
                reportNetworkInfo();
                setNativeParam(536870912, 0);
            }

            networkInfo = info;
        }
    };

    /**
     * Returns the first field of the Wi-Fi or phone info, or null when the network type is
     * "Unknown", "None" or empty.
     */
    private String queryNetworkType() {
        String type = Util.netType(appContext);

        if (type.equals("Unknown") || type.equals("None") || type.isEmpty()) {
            return null;
        } else {
            String info[] = null;

            if (type.equals("WIFI")) {
                info = Util.getWifiInfo(appContext);
            } else {
                info = Util.getPhoneInfo(appContext);
            }

            return info[0];
        }
    }

    /**
     * Each value goes through Util.replaceNull before reaching the engine; the SDK version string
     * matches the one logged in init.
     */
    private void reportDeviceInfo() {
        String deviceId = Util.replaceNull(Util.getDeviceId(appContext));
        String appName = Util.replaceNull(Util.appName(appContext));
        String appVersion = Util.replaceNull(Util.appVersion(appContext));

        setNativeParamString(553648131, deviceId);
        setNativeParamString(553648132, "2.1.1");
        setNativeParamString(553648130, appName);
        setNativeParamString(553648129, appVersion);
    }

    /**
     * Sends the network type, carrier, SSID and signal figures to the engine. On Wi-Fi the second
     * field fills asu; on other known types it fills dbm. Fields that do not apply are sent as
     * replaced nulls and zeros.
     */
    private void reportNetworkInfo() {
        String type = Util.netType(appContext);
        String ssid = null, carrier = null;
        int asu = 0, dbm = 0;
        // Type "None" skips both lookups, so only the type and zeros are sent.
        boolean isWifi = type.equals("WIFI");
        boolean isUnknown = type.equals("None");

        if (isWifi) {
            String info[] = Util.getWifiInfo(appContext);

            if (info != null && info.length >= 2) {
                ssid = info[0];
                // A non-numeric signal field leaves the value at 0 instead of throwing.
                if (Util.isNumber(info[1])) {
                    asu = Integer.parseInt(info[1]);
                }
            }
        } else if (!isUnknown) {
            String info[] = Util.getPhoneInfo(appContext);

            if (info != null && info.length >= 2) {
                carrier = info[0];
                if (Util.isNumber(info[1])) {
                    dbm = Integer.parseInt(info[1]);
                }
            }
        }

        setNativeParamString(536870913, Util.replaceNull(type));
        setNativeParamString(536870914, Util.replaceNull(carrier));
        setNativeParamString(536870915, Util.replaceNull(ssid));
        setNativeParam(536870916, asu);
        setNativeParam(536870917, dbm);

        Logger.i("QPlayer", "network info: " + type + ", " + carrier + ", " + ssid + ", " + asu + ", " + dbm);
    }

    /**
     * Lets exactly one call through for the command being replayed: the first matching call marks
     * it running and runs, and later calls with the same name go through the normal rule.
     * Otherwise it queues during PREPARING or while the queue drains.
     */
    private boolean shouldQueueCommand(String commandName) {
        if (currentCommand != null && currentCommand.name.equals(commandName) && !currentCommand.running) {
            currentCommand.running = true;
            return false;
        } else {
            return state == PlayerState.PREPARING || commandRunning;
        }
    }

    /**
     * Either starts another open attempt after a failed open, or replays every queued command in
     * order, clearing commandRunning once the queue is empty.
     */
    private void runPendingCommands(boolean onOpenFailed) {
        // Each retry uses up one attempt. The synthetic command has no task and is never placed in
        // the queue.
        if (onOpenFailed && openRetryPending && openRetriesLeft > 0) {
            openRetriesLeft--;
            Logger.i("QPlayer", "reconnect on open failed, " + openRetriesLeft + " times left");
            // Marked as the command being replayed, so that prepareAsync opens again instead of
            // queuing itself while the state is still PREPARING.
            currentCommand = new PendingCommand(null, "prepareAsync");
            prepareAsync();
            return;
        }

        // Each replayed runnable calls the public method again, which passes shouldQueueCommand
        // because it matches currentCommand by name.
        while (!pendingCommands.isEmpty()) {
            commandRunning = true;

            currentCommand = pendingCommands.poll();
            currentCommand.task.run();

            // Draining stops after a replayed prepareAsync and leaves commandRunning true, so
            // later calls keep queuing. The rest of the queue resumes from handlePrepared once the
            // new open completes; an open that nativeOpen refuses clears commandRunning instead.
            if (currentCommand.name.equals("prepareAsync")) {
                return;
            }
        }

        // Reached only when the queue empties without a replayed prepareAsync.
        commandRunning = false;
    }

    /**
     * Handles the engine's open-complete event: refills the retry budget, re-sends volume and seek
     * mode set before the open, notifies the listener, then replays queued commands.
     */
    private void handlePrepared() {
        state = PlayerState.PREPARED;
        openRetryPending = false;
        openRetriesLeft = maxOpenRetries;

        reportNetworkInfo();

        final int preparedMs = (int) (System.currentTimeMillis() - actionStartTime);

        Logger.i("QPlayer", "onPrepared: " + preparedMs + " ms");

        // Volume and seek mode are re-applied here because the values kept from setVolume and
        // applyOptions have to reach the newly opened stream.
        if (volume >= 0) {
            setNativeParam(257, volume);
        }

        if (accurateSeek != -1) {
            setNativeParam(285212705, accurateSeek);
        }

        // The listener is posted to the main looper, but the queue drain below runs at once on the
        // current thread, so queued commands such as start can run before onPrepared is delivered.
        if (onPreparedListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onPreparedListener.onPrepared(preparedMs);
                }
            });
        }

        // Called with false, so only queued commands are replayed; no retry happens here.
        runPendingCommands(false);
    }

    /**
     * Every info event is logged, even without a listener; delivery is posted to the main looper.
     */
    private void postInfo(MediaPlayer player, final int what, final int extra) {
        Logger.i("QPlayer", "onInfo: " + what + ", " + extra);

        if (onInfoListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onInfoListener.onInfo(what, extra);
            }
        });
    }

    /**
     * Completion is posted to the main looper only when a listener is set.
     */
    private void postCompletion(MediaPlayer player) {
        if (onCompletionListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onCompletionListener.onCompletion();
            }
        });
    }

    // 播放出错
    private void handleError(final int error) {
        // Every error is logged first. Internal bookkeeping then runs whether or not an error
        // listener is set.
        Logger.e("QPlayer", "onError: " + error);

        // -4 (seek failure) clears seekFinished so later seeks are accepted; -2 (open failure)
        // runs the retry-or-drain logic.
        switch (error) {
        case -4:
            seekFinished = true;
            break;
        case -2:
            runPendingCommands(true);
            break;
        default:
            break;
        }

        if (onErrorListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onErrorListener.onError(error);
            }
        });
    }

    /**
     * The percentage is logged and posted to the main looper unchanged.
     */
    private void postBufferingUpdate(final int percent) {
        Logger.i("QPlayer", "onBufferingUpdate: " + percent);

        if (onBufferingUpdateListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onBufferingUpdateListener.onBufferingUpdate(percent);
            }
        });
    }

    private void postVideoSizeChanged(final int width, final int height) {
        Logger.i("QPlayer", "onVideoSizeChanged");
        // The engine is sent parameter 256 on each size change, even when no listener is set.
        setNativeParam(256, 0);

        if (onVideoSizeChangedListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onVideoSizeChangedListener.onVideoSizeChanged(width, height);
            }
        });
    }

    /**
     * Clears seekFinished before notifying, so a seekTo called from the listener is accepted.
     */
    private void handleSeekComplete() {
        Logger.i("QPlayer", "onSeekComplete");
        seekFinished = true;

        if (onSeekCompleteListener == null) {
            return;
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSeekCompleteListener.onSeekComplete();
            }
        });
    }

    /**
     * Maps the engine flag to the listener's format value: 0 stays 0, 32 becomes 2, any other flag
     * gives -1. The listener runs on the thread that delivered the frame, not the main looper.
     */
    private void dispatchVideoFrame(final byte[] data, final int dataLen, final int w, final int h, final int flag, final long pts) {
        int format = -1;

        switch (flag) {
        case 0:
            format = 0;
            break;
        case 32:
            format = 2;
            break;
        default:
            break;
        }

        if (onVideoFrameListener == null) {
            return;
        }

        onVideoFrameListener.onVideoFrameAvailable(data, dataLen, w, h, format, pts);
    }

    /**
     * Called on the thread that delivered the audio, right after the samples are written to the
     * track.
     */
    private void dispatchAudioFrame(final byte[] data, final int dataLen, final int sampleRate, final int channelCount, final int format, final long pts) {
        if (onAudioFrameListener == null) {
            return;
        }

        onAudioFrameListener.onAudioFrameAvailable(data, dataLen, sampleRate, channelCount, format, pts);
    }

    /**
     * The image listener also runs on the delivering thread.
     */
    private void dispatchImage(final byte[] data) {
        if (onImageCapturedListener == null) {
            return;
        }

        onImageCapturedListener.onImageCaptured(data);
    }

    /**
     * The handle from nativeInit is the first argument to every other native call.
     */
    private native long nativeInit(Object weakThiz, String libPath, int videoOutputFormat);

    private native int nativeUninit(long handle);

    private native int nativeSetView(long handle, Object surface);

    private native int nativeOpen(long handle, String url, int flag);

    private native int nativePlay(long handle);

    private native int nativePause(long handle);

    private native int nativeStop(long handle);

    private native long nativeGetPos(long handle);

    private native int nativeSetPos(long handle, long pos);

    private native long nativeGetDuration(long handle);

    private native int nativeGetParam(long handle, int key, int defVal, Object obj);

    private native int nativeSetParam(long handle, int key, int val, Object obj);

    /**
     * A deferred public call, stored as a runnable that re-invokes the method plus the method name
     * that shouldQueueCommand matches.
     */
    private class PendingCommand {
        private Runnable task;
        private String name;
        /**
         * Set once the replayed call has passed shouldQueueCommand, so further calls with the same
         * name queue.
         */
        private boolean running = false;

        PendingCommand(Runnable task, String name) {
            this.task = task;
            this.name = name;
        }
    }

    /**
     * Owns the AudioTrack used when the engine does not render audio itself. The engine's
     * audio-format event starts the track, audioDataFromNative writes to it, and release frees it.
     */
    private class AudioRenderer {
        private AudioTrack track;
        private int bluetoothOffsetMs = 0;
        private MediaPlayer owner;

        AudioRenderer(Context ctx, MediaPlayer owner) {
            this.owner = owner;

            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

            // A2DP output is checked once, at construction; the offset only acts as a flag for the
            // Bluetooth bit sent with the buffer length.
            if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
                bluetoothOffsetMs = 250;
            }

            Logger.d("QPlayer", "Audio Manager, offset  " + bluetoothOffsetMs);
        }

        /**
         * Replaces any existing track, creates a streaming 16-bit PCM track and starts it. Returns
         * 0 on success, or -1 with no track left when the buffer size query fails.
         */
        int startTrack(int sampleRate, int channelCount) {
            int ret = 0;
            int channel = 0;

            if (track != null) {
                releaseTrack();
            }

            // One channel uses the mono setting; any other count, not just 2, uses the stereo
            // setting.
            if (channelCount == 1) {
                channel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            } else {
                channel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }

            int nMinBufSize = AudioTrack.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT);

            // The minimum buffer is doubled and raised to at least 8192 bytes; for example, a
            // minimum of 3528 becomes 7056 and then 8192.
            if (nMinBufSize != AudioTrack.ERROR && nMinBufSize != AudioTrack.ERROR_BAD_VALUE) {
                nMinBufSize = nMinBufSize * 2;

                if (nMinBufSize < 8 * 1024) {
                    nMinBufSize = 8 * 1024;
                }

                Logger.d("QPlayer", "Audio track, nMinBufSize  " + nMinBufSize);

                track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel,
                                       AudioFormat.ENCODING_PCM_16BIT, nMinBufSize, AudioTrack.MODE_STREAM);

                // Buffer length in milliseconds for 16-bit samples: 8192 bytes at 44100 Hz stereo
                // gives 8192000 / 176400 = 46. Setting the top bit for Bluetooth makes the int
                // sent to the engine negative.
                int slackMs = nMinBufSize * 1000 / (sampleRate * channelCount * 2);

                if (owner != null) {
                    // 高位标记蓝牙输出
                    if (bluetoothOffsetMs > 0) {
                        slackMs = slackMs | 0x80000000;
                    }

                    owner.setNativeParam(768, slackMs);
                }

                track.play();
            } else {
                ret = -1;
            }

            return ret;
        }

        /**
         * Skips empty writes and writes made when no track exists; the long size is narrowed to
         * int for AudioTrack.write.
         */
        void writeSamples(byte[] buf, long size) {
            if (track != null && size > 0) {
                track.write(buf, 0, (int) size);
            }
        }

        /**
         * Stops the track before releasing it and clears the field, so getTrack returns null
         * afterwards and later writes are skipped.
         */
        void releaseTrack() {
            if (track != null) {
                track.stop();
                track.release();
                track = null;
            }
        }

        AudioTrack getTrack() {
            return track;
        }
    }
}
