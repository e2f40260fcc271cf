/*
 * Frames one render view supplied by a subclass and relays in both directions between it and a
 * MediaPlayer. Surfaces reported by the render view go to the player, and video sizes reported by
 * the player go back to the render view. The latest surface is kept, so setMediaPlayer and surface
 * creation may happen in either order and the player still ends up with the current surface.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.FrameLayout;

import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.qiniu.qplayer.mediaEngine.MediaPlayer;

/**
 * 视频渲染 View 的基类：持有渲染 View，并把它的 Surface 与视频尺寸和播放器连接起来。
 */
public abstract class BaseVideoView extends FrameLayout {

    /**
     * 渲染 View
     */
    public interface RenderView {
        View getView();

        void setVideoSize(int width, int height);

        void setRenderCallback(RenderCallback renderCallback);
    }

    /**
     * 渲染 View 的 Surface 生命周期回调
     */
    public interface RenderCallback {
        void surfaceCreated(Surface surface, int width, int height);

        void surfaceChanged(Surface surface, int width, int height);

        void surfaceDestroyed(Surface surface);
    }

    private float displayAspectRatio = 0;   //显示比例，0 表示保持视频的比例

    private MediaPlayer mediaPlayer;

    private Surface surface;

    public BaseVideoView(Context context) {
        super(context);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public BaseVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    protected abstract RenderView getRenderView();

    protected void init(Context context) {
        // Runs from every constructor while the FrameLayout is being built, so getRenderView is
        // called before any subclass field initializer has run. renderCallback is already set,
        // because this class's field initializers run before init.
        RenderView renderView = getRenderView();

        addView(renderView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        renderView.setRenderCallback(renderCallback);
    }

    public float getDisplayAspectRatio() {
        return displayAspectRatio;
    }

    public void setDisplayAspectRatio(float ratio) {
        // Equal values skip requestLayout, so repeating the same ratio costs no extra layout pass.
        if (displayAspectRatio != ratio) {
            displayAspectRatio = ratio;
            requestLayout();
        }
    }

    /**
     * 绑定播放器：渲染 View 的 Surface 交给播放器，播放器的视频尺寸交给渲染 View。
     */
    public void setMediaPlayer(MediaPlayer player) {
        // A second call replaces the tracked player, and later surface changes go only to the new
        // one.
        mediaPlayer = player;
        player.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(int width, int height) {
                // getRenderView is called again on every size change, so it must keep returning
                // the view added in init.
                getRenderView().setVideoSize(width, height);
            }
        });

        // Without a surface yet, the player gets one later, when the render view reports it
        // through renderCallback.
        if (surface != null) {
            player.setSurface(surface);
        }
    }

    /**
     * Created, changed and destroyed all go through setSurface, so a changed surface replaces the
     * old one and destruction hands the player null.
     */
    private final RenderCallback renderCallback = new RenderCallback() {
        @Override
        public void surfaceCreated(Surface created, int width, int height) {
            setSurface(created);
        }

        @Override
        public void surfaceChanged(Surface changed, int width, int height) {
            setSurface(changed);
        }

        @Override
        public void surfaceDestroyed(Surface destroyed) {
            setSurface(null);
        }
    };

    /**
     * Records the surface even with no player bound, so a later setMediaPlayer can pass it on.
     */
    private void setSurface(Surface newSurface) {
        surface = newSurface;

        if (mediaPlayer != null) {
            mediaPlayer.setSurface(newSurface);
        }
    }
}
