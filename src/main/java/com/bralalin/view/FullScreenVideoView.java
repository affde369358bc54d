package com.bralalin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView that can ignore the video's shape: with keepRatio(false) it fills the size its
 * layout gives, and after setSize(w, h) it takes exactly that size.
 */
public class FullScreenVideoView extends VideoView {
    private boolean keepRatio = true;
    private int fixedWidth;
    private int fixedHeight;

    public FullScreenVideoView(Context context) {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void keepRatio(boolean keepRatio) {
        this.keepRatio = keepRatio;
        requestLayout();
    }

    public void setSize(int width, int height) {
        fixedWidth = width;
        fixedHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fixedWidth > 0 && fixedHeight > 0) {
            setMeasuredDimension(fixedWidth, fixedHeight);
        } else if (!keepRatio) {
            setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
