/*
 * Checks how PLVideoTextureView measures and transforms its texture for a given video size,
 * display ratio, split mode, rotation and mirroring. Each test sets the video size straight on the
 * texture view, with no player involved, then measures inside an exact 1080x1920 box attached to a
 * live activity.
 */
package com.pili.pldroid.player.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Matrix;
import android.view.View.MeasureSpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PLVideoTextureViewTest {

    private PLVideoTextureView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new PLVideoTextureView(activity);
        activity.setContentView(view);
    }

    /**
     * Passes the size through the RenderView interface that the texture view implements, then
     * measures with both specs EXACTLY, so the box is always 1080x1920.
     */
    private void measure(int videoWidth, int videoHeight) {
        ((BaseVideoView.RenderView) view.getTextureView()).setVideoSize(videoWidth, videoHeight);
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
    }

    private float[] textureScale() {
        Matrix matrix = new Matrix();
        view.getTextureView().getTransform(matrix);
        float[] values = new float[9];
        matrix.getValues(values);
        return new float[] {values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]};
    }

    @Test
    public void measureKeepsTheVideoRatioOrTheDisplayRatio() {
        // A 1280x720 video fits as 1080 wide and round(1080 / 1.78) = 608 high; forcing a ratio of
        // 1.0 then gives a 1080 square.
        measure(1280, 720);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(608, view.getMeasuredHeight());

        view.setDisplayAspectRatio(1.0f);
        measure(1280, 720);
        assertEquals(1080, view.getMeasuredHeight());
    }

    @Test
    public void splitModeTakesTheSplitSizeAndScalesTheTexture() {
        // With a split mode and a preferred size of 1080x1920, the view takes that size whatever
        // the video is, and the 540x1920 texture is expected to be scaled by 1 across and 2 down.
        view.setSplitMode(PLVideoTextureView.SPLIT_MODE_VERTICAL, 1080, 1920);
        measure(540, 1920);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());
        assertEquals(1.0f, textureScale()[0], 0.001f);
        assertEquals(2.0f, textureScale()[1], 0.001f);

        // Without split mode, a 540x1920 video meets the 1920 height first: 1920 x 0.28 = 540
        // wide, and the vertical scale returns to 1.
        view.disableSplitMode();
        measure(540, 1920);
        assertEquals(540, view.getMeasuredWidth());
        assertEquals(1.0f, textureScale()[1], 0.001f);
    }

    @Test
    public void rightAnglesSwapTheMeasuredSizeAndOthersAreRefused() {
        // Turned 90 degrees, 1280x720 is expected to fill 1080x1920 exactly, since 720:1280 equals
        // 1080:1920. A 45 degree turn is refused and leaves the orientation at 90.
        assertTrue(view.setDisplayOrientation(90));
        measure(1280, 720);
        assertEquals(1080, view.getMeasuredWidth());
        assertEquals(1920, view.getMeasuredHeight());

        assertFalse(view.setDisplayOrientation(45));
        assertEquals(90, view.getDisplayOrientation());

        // Mirroring is expected to flip the view through a scaleX of -1.
        view.setMirror(true);
        assertEquals(-1.0f, view.getScaleX(), 0.0f);
    }
}
