/*
 * Renders video through an inner TextureView that this container rotates and stretches. It turns
 * the picture by 0, 90, 180 or 270 degrees by swapping the child's measure specs and layout size,
 * then moving and rotating it about its top-left corner. In split mode it stretches the picture
 * with a texture transform matrix sized by ScaleCalculator. The inner view passes surface
 * lifecycle events to a RenderCallback and stores the SurfaceTexture in this class, which releases
 * it on detach. Measure and layout use the default path until onAttachedToWindow has picked up
 * child 0.
 */
package com.pili.pldroid.player.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pili.pldroid.player.common.ScaleCalculator;

/**
 * 基于 {@link android.view.TextureView} 封装的视频渲染 View。
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class PLVideoTextureView extends BaseVideoView {

    private View contentView;

    private TextureRenderView textureView;

    /**
     * Only ever 0, 90, 180 or 270, because setDisplayOrientation rejects every other value.
     */
    private int displayOrientation = 0;     //显示屏的方向，旋转角度

    /**
     * Set when the texture becomes available, and released and cleared in clearDisplay when the
     * view is detached.
     */
    private SurfaceTexture surfaceTexture;  //view 的 SurfaceTexture

    private int splitMode = SPLIT_MODE_NONE;    //拼接模式
    /**
     * -1 means no preferred size; both values go straight to ScaleCalculator.
     */
    private int preferredSplitWidth = -1;
    private int preferredSplitHeight = -1;

    /**
     * Reused on every measure; each setScale call overwrites the previous scale.
     */
    private Matrix transformMatrix = new Matrix();

    private float splitScaleX = -1.0f;   //textureView 的水平缩放比例，-1 表示不缩放
    private float splitScaleY = -1.0f;

    //垂直方向拼接
    public static final int SPLIT_MODE_VERTICAL = 4567;
    //水平方向拼接
    public static final int SPLIT_MODE_HORIZONTAL = 5678;
    //不拼接
    public static final int SPLIT_MODE_NONE = 6789;

    public PLVideoTextureView(Context context) {
        super(context);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PLVideoTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * 生成的视频的镜像翻转
     *
     * @param mirror true: 水平翻转，false: 默认状态
     */
    public void setMirror(boolean mirror) {
        if (mirror) {
            // This scales the whole view through View.setScaleX. It is separate from splitScaleX,
            // which holds the split-mode factor for the texture.
            setScaleX(-1);
        } else {
            setScaleX(1);
        }
    }

    /**
     * 旋转视频角度
     */
    public boolean setDisplayOrientation(final int degrees) {
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
            return false;
        }
        // Only 0 to 270 get past the check above, so the modulo leaves the value unchanged.
        int d = degrees % 360;
        // Measure and layout rerun only when the angle changes, and they apply the width/height
        // swap and the rotation.
        if (displayOrientation != d) {
            displayOrientation = d;
            invalidate();
            requestLayout();
        }
        return true;
    }

    /**
     * 视频显示方向
     */
    public int getDisplayOrientation() {
        return displayOrientation;
    }

    /**
     * 拼接模式配置
     */
    public void setSplitMode(int splitMode, int preferredSplitWidth, int preferredSplitHeight) {
        // No validation and no relayout happen here; the values take effect on the next measure. A
        // mode other than the three constants falls into the default branch, which keeps the last
        // scale factors.
        this.splitMode = splitMode;

        this.preferredSplitWidth = preferredSplitWidth;
        this.preferredSplitHeight = preferredSplitHeight;
    }

    /**
     * 禁用拼接模式
     */
    public void disableSplitMode() {
        this.splitMode = SPLIT_MODE_NONE;
        this.preferredSplitWidth = -1;
        this.preferredSplitHeight = -1;
    }

    @Override
    protected void onAttachedToWindow() {
        // Assumes a child exists at index 0. With the pivot at (0,0), the translations in
        // onMeasure can put the rotated child back inside the view.
        contentView = getChildAt(0);    //获取用于绘制视频的 textureview
        contentView.setPivotX(0);       //将 textureview 的旋转基点设置为左上角（0，0）
        contentView.setPivotY(0);
        super.onAttachedToWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Before attach contentView is null, so the default FrameLayout behaviour applies.
        if (contentView == null) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        int viewWidth = r - l;
        int viewHeight = b - t;

        //根据视频方向布局 textureview
        switch (displayOrientation) {
            case 0:
            case 180: {
                contentView.layout(0, 0, viewWidth, viewHeight);
                break;
            }
            case 90:
            case 270:
                // For a 1080x1920 view the child is laid out at 1920x1080, so it covers the view
                // exactly once rotated.
                contentView.layout(0, 0, viewHeight, viewWidth);    //90 度的时，宽 / 高对调
                break;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (contentView == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int outputWidth = 0;
        int outputHeight = 0;

        //根据视频方向测量 textureview
        switch (displayOrientation) {
            case 0:
            case 180: {
                measureChild(contentView, widthMeasureSpec, heightMeasureSpec);
                outputWidth = contentView.getMeasuredWidth();
                outputHeight = contentView.getMeasuredHeight();
                break;
            }
            case 90:
            case 270: {
                // The specs are swapped so the child is measured in its own unrotated frame; its
                // measured size is then swapped back for this view.
                measureChild(contentView, heightMeasureSpec, widthMeasureSpec);
                outputWidth = contentView.getMeasuredHeight();   //90 度的时，宽 / 高对调
                outputHeight = contentView.getMeasuredWidth();
                break;
            }
        }

        setMeasuredDimension(outputWidth, outputHeight);

        /*
         * PivotX & PivotY are 0.
         * setRotation is clockwise rotation
         */
        switch (displayOrientation) {
            case 0: {
                contentView.setTranslationX(0);
                contentView.setTranslationY(0);
                break;
            }
            // Example: output 1080x1920 at 90. The child is 1920 wide, and rotating it -90 about
            // its top-left moves it to y from -1920 to 0. Shifting it down by outputHeight (1920)
            // brings it back to the view origin.
            case 90: {
                contentView.setTranslationX(0);
                contentView.setTranslationY(outputHeight);
                break;
            }
            case 180: {
                contentView.setTranslationX(outputWidth);
                contentView.setTranslationY(outputHeight);
                break;
            }
            case 270: {
                contentView.setTranslationX(outputWidth);
                contentView.setTranslationY(0);
                break;
            }
        }

        // setRotation turns clockwise, so the negative angle turns the child counterclockwise.
        contentView.setRotation(-displayOrientation);    //旋转 textureview
    }

    @Override
    protected void init(Context context) {
        textureView = new TextureRenderView(context);

        //先创建 TextureRenderView，再进行父类的初始化
        super.init(context);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the SurfaceTexture kept from the listener; clearDisplay nulls the field, so
        // calling it again does nothing.
        clearDisplay();
    }

    private void clearDisplay() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    @Override
    protected RenderView getRenderView() {
        return textureView;
    }

    /**
     * 封装 TextureView 的渲染 View
     */
    protected class TextureRenderView extends TextureView implements RenderView {

        private RenderCallback renderCallback;

        private int width = 0;
        private int height = 0;

        public TextureRenderView(Context context) {
            super(context);

            setSurfaceTextureListener(surfaceTextureListener);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 根据视频尺寸与拼接模式计算测量结果
            ScaleCalculator.ScaleResult result = ScaleCalculator.calculate(getDisplayAspectRatio(), widthMeasureSpec,
                    heightMeasureSpec, width, height, splitMode, preferredSplitWidth, preferredSplitHeight);

            // Any zero dimension, for example before a video size is set, skips the transform. The
            // matrix keeps whatever it was last set to.
            if (result.measuredWidth != 0 && result.measuredHeight != 0 && result.contentWidth != 0 && result.contentHeight != 0) {
                float wr;
                float hr;

                switch (splitMode) {
                    case SPLIT_MODE_VERTICAL:  //垂直拼接
                        // wr is the width factor that keeps the content's aspect ratio when its
                        // height fills the view. Example: content 400x100 in a 200x200 view gives
                        // wr = 2*2 = 4 and scaleWidth = 1600, which is over 200, so wr stays 4 and
                        // hr stays 1. If the scaled width fits instead, the height is stretched.
                        wr = (float) result.contentWidth / result.measuredWidth * ((float) result.measuredHeight / result.contentHeight);
                        hr = 1.0f;

                        int scaleWidth = (int) (result.contentWidth * wr);
                        if (scaleWidth <= result.measuredWidth) {
                            wr = 1.0f;
                            hr = (float) result.contentHeight / result.measuredHeight * ((float) result.measuredWidth / result.contentWidth);
                        }
                        break;
                    case SPLIT_MODE_HORIZONTAL: //水平拼接
                        wr = 1.0f;
                        // This mirrors the vertical case with the axes swapped: fill the width and
                        // stretch the height, unless the stretched height fits, in which case the
                        // width is stretched instead.
                        hr = (float) result.contentHeight / result.measuredHeight * ((float) result.measuredWidth / result.contentWidth);

                        int scaleHeight = (int) (result.contentHeight * hr);
                        if (scaleHeight <= result.measuredHeight) {
                            wr = (float) result.contentWidth / result.measuredWidth * ((float) result.measuredHeight / result.contentHeight);
                            hr = 1.0f;
                        }
                        break;
                    case SPLIT_MODE_NONE:  //无拼接
                        // The -1 pair selects the identity matrix below.
                        wr = -1;
                        hr = -1;
                        break;
                    default:  //未知模式，保持原有缩放比例
                        // Keeps the previous factors. If no split mode has been measured yet, they
                        // are still -1 and the matrix is the identity.
                        wr = splitScaleX;
                        hr = splitScaleY;
                }

                splitScaleX = wr;
                splitScaleY = hr;

                if (splitScaleX == -1.0f && splitScaleY == -1.0f) {
                    transformMatrix.setScale(1.0f, 1.0f);
                } else {
                    //以 view 的中心点为基点缩放
                    transformMatrix.setScale(splitScaleX, splitScaleY, (float) result.measuredWidth / 2, (float) result.measuredHeight / 2);
                }
                // The transform scales only the texture's content; the view's bounds come from
                // setMeasuredDimension.
                setTransform(transformMatrix);
                setMeasuredDimension(result.measuredWidth, result.measuredHeight);
            } else {
                setMeasuredDimension(result.measuredWidth, result.measuredHeight);
            }
        }

        @Override
        public View getView() {
            return this;
        }

        @Override
        public void setVideoSize(int width, int height) {
            // The video size is read by ScaleCalculator on the next measure, which requestLayout
            // triggers.
            this.width = width;
            this.height = height;

            requestLayout();
        }

        @Override
        public void setRenderCallback(RenderCallback renderCallback) {
            this.renderCallback = renderCallback;
        }

        private SurfaceTextureListener surfaceTextureListener = new SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Stored in the outer class so that clearDisplay can release it on detach.
                surfaceTexture = surface;
                if (renderCallback != null) {
                    // A new Surface wrapper is created for every callback.
                    renderCallback.surfaceCreated(new Surface(surface), width, height);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                if (renderCallback != null) {
                    renderCallback.surfaceChanged(new Surface(surface), width, height);
                }
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                if (renderCallback != null) {
                    renderCallback.surfaceDestroyed(new Surface(surface));
                }
                // Returning false tells TextureView not to release the SurfaceTexture itself; this
                // class releases it in clearDisplay.
                return false;
            }

            // Nothing is done per frame.
            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        };
    }
}
