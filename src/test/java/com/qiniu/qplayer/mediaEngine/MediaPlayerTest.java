/*
 * Drives the engine MediaPlayer end to end under Robolectric with tiny generated media files.
 * Every listener callback is recorded as a string in events, and that list is polled until an
 * expected entry appears. A test opens a player through the helpers, issues commands, awaits event
 * prefixes such as info:702: or error:-2, and then checks state, position and the values held by
 * the engine. Reflection reaches the engine's internals: engineParam reads a stored parameter
 * through the native handle, and engineEvent injects a raw engine event. Every player made is
 * released after each test unless it is already destroyed.
 */
package com.qiniu.qplayer.mediaEngine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View.MeasureSpec;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Listeners append while the test thread counts, so the list is synchronized, and count holds
     * its lock while iterating, as synchronizedList requires.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @After
    public void releasePlayers() {
        for (MediaPlayer player : players) {
            // A player already released by the test is skipped, so release is never called twice.
            if (player.getState2() != PlayerState.DESTROYED) {
                player.release();
            }
        }
    }

    /**
     * Registers one listener per callback, each logging one string: prepared, info:what:extra,
     * error:code, complete, seek or buffer:percent. Tests match these by prefix.
     */
    private MediaPlayer player(AVOptions options) {
        MediaPlayer player = new MediaPlayer(context, options);
        players.add(player);
        player.setOnPreparedListener(ms -> events.add("prepared"));
        player.setOnInfoListener((what, extra) -> events.add("info:" + what + ":" + extra));
        player.setOnErrorListener(code -> events.add("error:" + code));
        player.setOnCompletionListener(() -> events.add("complete"));
        player.setOnSeekCompleteListener(() -> events.add("seek"));
        player.setOnBufferingUpdateListener(percent -> events.add("buffer:" + percent));
        return player;
    }

    /**
     * Returns only after the prepared callback, so the player is PREPARED and its duration and
     * metadata are known.
     */
    private MediaPlayer opened(AVOptions options, File file) {
        MediaPlayer player = player(options);
        player.setDataSource(file.getPath(), null);
        player.prepareAsync();
        await("prepared");
        return player;
    }

    private int count(String prefix) {
        int n = 0;
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(prefix)) {
                    n++;
                }
            }
        }
        return n;
    }

    private void await(String prefix) {
        awaitCount(prefix, 1);
    }

    /**
     * Polls for up to 5 seconds, idling the main looper on each pass so that callbacks posted to
     * it run, and fails with every event seen. The final idle delivers anything posted after the
     * count was reached.
     */
    private void awaitCount(String prefix, int n) {
        long end = System.currentTimeMillis() + 5000;
        while (count(prefix) < n) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                fail("no " + prefix + " in " + events);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 4x2 4:2:0 video at 10 frames a second, each frame's bytes all equal to its index. */
    private File y4m(int frames) throws IOException {
        File file = folder.newFile("clip" + frames + ".y4m");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Each frame's size follows from this header. The 4x2 luma plane is 8 bytes, and 4:2:0
            // adds two 2x1 chroma planes of 2 bytes each, for 12 in all. At 10 frames a second, 4
            // frames last 400 ms.
            out.write("YUV4MPEG2 W4 H2 F10:1 Ip C420jpeg\n".getBytes("US-ASCII"));
            for (int i = 0; i < frames; i++) {
                out.write("FRAME\n".getBytes("US-ASCII"));
                byte[] frame = new byte[12];
                // Filling each frame with its own index lets a captured image be matched to its
                // frame; the last of 4 frames is all 3s.
                java.util.Arrays.fill(frame, (byte) i);
                out.write(frame);
            }
        }
        return file;
    }

    /** 100 ms of 8000 Hz mono 16-bit PCM. */
    private File wav() throws IOException {
        // 1600 bytes are 800 16-bit samples, which is 100 ms at 8000 Hz.
        int dataBytes = 1600;
        ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The standard 44-byte PCM WAV header. The RIFF size counts everything after its own 8
        // bytes, hence 36 + data. The fmt chunk gives format 1, 1 channel, 8000 Hz, 16000 bytes a
        // second (8000 x 2) and 2-byte blocks of 16 bits.
        b.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataBytes).put("WAVE".getBytes("US-ASCII"));
        b.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes("US-ASCII")).putInt(dataBytes);
        File file = folder.newFile("tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Reads back what the engine holds under a key (-1 where nothing was set). */
    private static int engineParam(MediaPlayer player, int key) throws Exception {
        // nativeHandle and nativeGetParam are private, so both are opened by reflection; -1 goes
        // in as the fallback value.
        Field handle = MediaPlayer.class.getDeclaredField("nativeHandle");
        handle.setAccessible(true);
        Method get = MediaPlayer.class.getDeclaredMethod("nativeGetParam", long.class, int.class, int.class, Object.class);
        get.setAccessible(true);
        return (Integer) get.invoke(player, handle.getLong(player), key, -1, null);
    }

    private static void engineEvent(MediaPlayer player, int what, int arg1) throws Exception {
        Method post = MediaPlayer.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        // postEventFromNative is static, so it is invoked with no receiver and the player wrapped
        // in a WeakReference. arg2 is 0 and the object is null for every event sent here.
        post.invoke(null, new WeakReference<MediaPlayer>(player), what, arg1, 0, null);
    }

    @Test
    public void playsAFileToTheEnd() throws Exception {
        MediaPlayer player = opened(new AVOptions(), y4m(4));
        assertEquals(PlayerState.PREPARED, player.getState2());
        // The duration is known right after prepare, and the final position equals it, so playback
        // ends exactly at the clip's length.
        assertEquals(400, player.getDuration());

        player.start();
        // Only prefixes are matched, so the extra value of each awaited info callback doesn't
        // matter.
        await("info:3:");
        await("info:702:");
        await("complete");
        assertEquals(PlayerState.COMPLETED, player.getState2());
        assertEquals(400, player.getCurrentPosition());

        player.release();
        assertEquals(PlayerState.DESTROYED, player.getState2());
    }

    @Test
    public void commandsGivenWhilePreparingRunOnceOpened() throws Exception {
        MediaPlayer player = player(new AVOptions());
        player.setDataSource(y4m(4).getPath(), null);
        player.prepareAsync();
        // start, seekTo and setVolume are given while the player is still PREPARING. Nothing is
        // held under 257 yet; once the seek callback arrives, the player is expected to be playing
        // with 50 stored.
        player.start();
        player.seekTo(100);
        player.setVolume(0.5f);
        assertEquals(PlayerState.PREPARING, player.getState2());
        assertEquals(-1, engineParam(player, 257));

        await("seek");
        assertTrue(player.isPlaying());
        assertEquals(50, engineParam(player, 257));
    }

    @Test
    public void seekCompletesRefusesASecondAndFailsPastTheEnd() throws Exception {
        MediaPlayer player = opened(new AVOptions(), y4m(4));
        // A second seek while the first is pending is expected to be refused with info 565, so the
        // position ends at the first target, 100.
        player.seekTo(100);
        player.seekTo(200);
        await("info:565:");
        await("seek");
        assertEquals(100, player.getCurrentPosition());

        // 5000 ms lies past the 400 ms clip, so the seek is expected to fail with error -4 and
        // leave the player in ERROR.
        player.seekTo(5000);
        await("error:-4");
        assertEquals(PlayerState.ERROR, player.getState2());
    }

    @Test
    public void errorsOfOpenReleaseAndMissingSource() throws Exception {
        MediaPlayer player = player(new AVOptions());
        // A path to a file that doesn't exist is expected to fail opening with error -2.
        player.setDataSource(new File(folder.getRoot(), "missing.y4m").getPath(), null);
        player.prepareAsync();
        await("error:-2");
        assertEquals(PlayerState.ERROR, player.getState2());

        // An empty source gives error -1 instead. The same player then opens a real file, so ERROR
        // is not final, and setDataSource followed by prepareAsync restarts it.
        player.setDataSource("", null);
        player.prepareAsync();
        await("error:-1");
        assertEquals(PlayerState.ERROR, player.getState2());
        player.setDataSource(y4m(2).getPath(), null);
        player.prepareAsync();
        await("prepared");

        // After release, setPlaySpeed returns false, the position reads 0, and start reports error
        // -2008 instead of throwing.
        player.release();
        assertFalse(player.setPlaySpeed(2));
        assertEquals(0, player.getCurrentPosition());
        player.start();
        await("error:-2008");

        // prepareAsync with no data source ever set throws IllegalStateException instead of
        // reporting an error.
        try {
            player(new AVOptions()).prepareAsync();
            fail("prepareAsync without a data source");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void playsAWavThroughAnAudioTrack() throws Exception {
        List<String> written = Collections.synchronizedList(new ArrayList<String>());
        // ShadowAudioTrack reports each write made to an AudioTrack, so written records the PCM
        // blocks the player sent and their format.
        ShadowAudioTrack.addAudioDataListener((track, data, format) ->
                written.add(format.getSampleRate() + "/" + format.getChannelCount() + "/" + data.length));
        MediaPlayer player = opened(new AVOptions(), wav());
        player.setOnAudioFrameListener((data, size, rate, channels, width, ts) ->
                events.add("audio:" + rate + "/" + channels + "/" + size));
        assertEquals(8000, player.getSampleRate());

        player.start();
        await("info:10002:");
        await("complete");
        // The 1600 data bytes split into 5 blocks of 320 bytes (160 samples, 20 ms each). Each
        // block is seen once by the frame listener and once as an AudioTrack write.
        assertEquals(5, count("audio:8000/1/320"));
        assertEquals(5, written.size());
        assertEquals("8000/1/320", written.get(0));
    }

    @Test
    public void videoFramesAndSnapshotsReachTheirListeners() throws Exception {
        AVOptions options = new AVOptions();
        // Video frame callbacks are expected only when video-data-callback is set to 1.
        options.setInteger("video-data-callback", 1);
        MediaPlayer player = opened(options, y4m(4));
        List<byte[]> images = Collections.synchronizedList(new ArrayList<byte[]>());
        player.setOnVideoFrameListener((data, size, width, height, format, ts) ->
                events.add("frame:" + width + "x" + height + ":" + format + ":" + size));
        player.setOnImageCapturedListener(data -> {
            images.add(data);
            events.add("image");
        });

        player.start();
        await("complete");
        // Each of the 4 frames reaches the listener as 4x2, format 0, 12 bytes.
        assertEquals(4, count("frame:4x2:0:12"));

        // Captured after completion, the image is expected to be the last frame shown, whose 12
        // bytes all equal 3.
        player.captureImage(0);
        await("image");
        byte[] last = new byte[12];
        java.util.Arrays.fill(last, (byte) 3);
        assertArrayEquals(last, images.get(0));
    }

    @Test
    public void metadataAndStreamEvents() throws Exception {
        MediaPlayer player = opened(new AVOptions(), y4m(2));
        // Metadata values come back as strings, such as the width 4 and the format y4m.
        assertEquals("4", player.getMetadata().get("width"));
        assertEquals("y4m", player.getMetadata().get("format"));
        player.start();

        // The raw event codes below are checked only by what they produce. A state change is
        // already visible when engineEvent returns, while listener callbacks need the looper idled
        // first.
        engineEvent(player, 402653206, 0);
        assertEquals(PlayerState.BUFFERING, player.getState2());
        engineEvent(player, 402653207, 0);
        assertEquals(PlayerState.PLAYING, player.getState2());
        await("info:701:");
        await("info:702:");

        // The first argument is passed through: 40 becomes the buffering percent, and 2048 becomes
        // both the info extra and the audio cache size.
        engineEvent(player, 285212769, 40);
        engineEvent(player, 402653190, 2048);
        await("buffer:40");
        await("info:20001:2048");
        assertEquals(2048, player.getAudioCacheSize());

        engineEvent(player, 285278210, 0);
        assertEquals(PlayerState.RECONNECTING, player.getState2());
        // This event sets PLAYING_CACHE and is expected to yield both error -3 and info 10004
        // carrying the same 25.
        engineEvent(player, 354418692, 25);
        assertEquals(PlayerState.PLAYING_CACHE, player.getState2());
        await("error:-3");
        await("info:10004:25");

        // The last event ends in error -2003 and the ERROR state.
        engineEvent(player, 335544321, 0);
        await("error:-2003");
        assertEquals(PlayerState.ERROR, player.getState2());
    }

    @Test
    public void settingsReachTheEngine() throws Exception {
        AVOptions options = new AVOptions();
        // Each option is expected to reach the engine under its own key. log-level 3 appears there
        // as 4, so values aren't always copied unchanged.
        options.setInteger("timeout", 5000);
        options.setInteger("cache-buffer-duration", 300);
        options.setInteger("log-level", 3);
        options.setInteger("video-data-callback", 1);
        MediaPlayer player = opened(options, y4m(2));
        player.setOnVideoFrameListener((data, size, width, height, format, ts) -> events.add("frame"));
        assertEquals(5000, engineParam(player, 285213184));
        assertEquals(300, engineParam(player, 285213202));
        assertEquals(4, engineParam(player, 285213472));

        // With looping on, a 2-frame clip gives at least 3 frames and info 1345 without any
        // completion.
        player.setLooping(true);
        player.start();
        await("info:1345:");
        awaitCount("frame", 3);
        assertEquals(0, count("complete"));

        // A volume of 0.3 reads back as 30 and a speed of 2 as 2, and disabling video is expected
        // to store 1 under its key.
        player.setVolume(0.3f);
        assertTrue(player.setPlaySpeed(2));
        player.setVideoEnabled(false);
        assertEquals(30, engineParam(player, 257));
        assertEquals(2, engineParam(player, 285212674));
        assertEquals(1, engineParam(player, 285212675));

        AVOptions live = new AVOptions();
        // A live-streaming player refuses a speed change, and setPlaySpeed returns false even
        // before any source is set.
        live.setInteger("live-streaming", 1);
        assertFalse(player(live).setPlaySpeed(2));
    }

    @Test
    public void aNetworkChangeIsReportedOnlyWhenItsInfoDiffers() {
        // Creating a player is enough for a connectivity broadcast to reach it; no source or
        // prepare is needed.
        player(new AVOptions());
        Intent change = new Intent("android.net.conn.CONNECTIVITY_CHANGE").putExtra("extraInfo", "net-a");
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        // Sending the same extraInfo again is expected to log no second report, while a different
        // extraInfo adds one.
        context.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, networkReports());

        context.sendBroadcast(new Intent(change).putExtra("extraInfo", "net-b"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, networkReports());
    }

    /**
     * Counts reports by their exact log line. ShadowLog keeps all of a test's logs, so the count
     * grows across the broadcasts within it.
     */
    private static int networkReports() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QPlayer")) {
            if (item.msg.equals("onNetworkChanged !")) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void theVideoViewShowsThePlayersSurfaceAndSize() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        PLVideoTextureView view = new PLVideoTextureView(activity);
        activity.setContentView(view);
        MediaPlayer player = player(new AVOptions());
        view.setMediaPlayer(player);

        // Firing the texture listener by hand gives the bound player a surface, which it is
        // expected to log as setSurface -.
        view.getTextureView().getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        assertTrue(ShadowLog.getLogsForTag("QPlayer").stream().anyMatch(item -> item.msg.equals("setSurface -")));

        player.setDataSource(y4m(2).getPath(), null);
        player.prepareAsync();
        await("prepared");
        // The 4x2 video has a ratio of 2, so in the exact 1080x1920 box the width stays 1080 and
        // the height is 1080 / 2 = 540.
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(540, view.getMeasuredHeight());
    }

    @Test
    public void aTimedOutOpenIsRetriedThenFails() throws Exception {
        AVOptions options = new AVOptions();
        // With 2 retries, opening the rtmp source on localhost is expected to fail 3 times in all:
        // the first try plus two retries, each with error -2 and a nativeOpen log line.
        options.setInteger("open-retry-times", 2);
        MediaPlayer player = player(options);
        player.setDataSource("rtmp://localhost/live/stream", null);
        player.prepareAsync();

        awaitCount("error:-2", 3);
        // Waiting another 100 ms and idling again gives any fourth attempt time to show up before
        // the counts are checked.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, count("error:-2"));
        assertEquals(3, ShadowLog.getLogsForTag("QPlayer").stream().filter(item -> item.msg.equals("nativeOpen: 0")).count());
        assertEquals(PlayerState.ERROR, player.getState2());
    }

    @Test
    public void theWakeLockIsHeldWhilePlaying() throws Exception {
        MediaPlayer player = opened(new AVOptions(), y4m(2));
        // Calling setWakeMode after prepare creates the lock, which ShadowPowerManager exposes as
        // its latest. It is held only while playing, so both pause and release let it go.
        player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();

        player.start();
        assertTrue(lock.isHeld());
        player.pause();
        assertFalse(lock.isHeld());
        player.start();
        player.release();
        assertFalse(lock.isHeld());
    }
}
