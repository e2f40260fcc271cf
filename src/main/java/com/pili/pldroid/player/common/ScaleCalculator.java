/*
 * Works out how large a video view should measure from the measure specs, the video size, an
 * optional forced ratio and a split mode. It keeps no state and returns the measured size and the
 * content size together in a new ScaleResult on each call.
 */
package com.pili.pldroid.player.common;

import android.view.View.MeasureSpec;

import com.pili.pldroid.player.widget.PLVideoTextureView;

/**
 * 根据视频尺寸、显示比例与拼接模式计算渲染 View 的测量尺寸
 */
public class ScaleCalculator {

    public static class ScaleResult {
        public int measuredWidth;
        public int measuredHeight;
        public int contentWidth;
        public int contentHeight;
    }

    /**
     * The content size is the video's size, 0 while it is unknown. The measured size is the
     * specs' sizes while the video size is unknown, the preferred split size in a split mode, and
     * otherwise the largest size within the specs' bounds whose ratio is displayAspectRatio, or
     * the video's own ratio where that is 0.
     */
    public static ScaleResult calculate(float displayAspectRatio, int widthMeasureSpec, int heightMeasureSpec,
                                        int videoWidth, int videoHeight, int splitMode,
                                        int preferredSplitWidth, int preferredSplitHeight) {
        ScaleResult result = new ScaleResult();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Until both video dimensions are positive, the view takes the spec sizes, or 0 for an
        // unspecified spec, and the content size stays 0.
        if (videoWidth <= 0 || videoHeight <= 0) {
            result.measuredWidth = widthMode == MeasureSpec.UNSPECIFIED ? 0 : widthSize;
            result.measuredHeight = heightMode == MeasureSpec.UNSPECIFIED ? 0 : heightSize;
            return result;
        }

        result.contentWidth = videoWidth;
        result.contentHeight = videoHeight;

        boolean split = splitMode == PLVideoTextureView.SPLIT_MODE_VERTICAL
                || splitMode == PLVideoTextureView.SPLIT_MODE_HORIZONTAL;

        // A split mode without a positive preferred size on both axes falls through to the ratio
        // fit below.
        if (split && preferredSplitWidth > 0 && preferredSplitHeight > 0) {
            result.measuredWidth = preferredSplitWidth;
            result.measuredHeight = preferredSplitHeight;
            return result;
        }

        float ratio = displayAspectRatio > 0 ? displayAspectRatio : (float) videoWidth / videoHeight;
        // An unspecified spec bounds that axis by the video's own size.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? videoWidth : widthSize;
        int maxHeight = heightMode == MeasureSpec.UNSPECIFIED ? videoHeight : heightSize;

        // Fits the ratio inside the bounds. For 1280x720 in an exact 1080x1920 box, 1080 is not
        // above 1920 x 1.78, so width stays 1080 and height is round(1080 / 1.78) = 608; a forced
        // ratio of 1.0 gives 1080x1080.
        if (maxWidth > maxHeight * ratio) {
            result.measuredWidth = Math.round(maxHeight * ratio);
            result.measuredHeight = maxHeight;
        } else {
            result.measuredWidth = maxWidth;
            result.measuredHeight = Math.round(maxWidth / ratio);
        }

        return result;
    }
}
