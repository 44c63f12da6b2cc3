/*
 * Shrinks one side of the offered size so the view keeps the ratio given to setAspectRatio, fitted
 * inside its space. Until both sides of the ratio are positive, it takes the offered size
 * unchanged.
 */
package uk.co.dalnotra.reader.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A surface view that keeps the aspect ratio of the video it shows, as large as its space
 * allows.
 */
public class AspectRatioSurfaceView extends SurfaceView {
    public int aspectWidth = 0;
    public int aspectHeight = 0;

    public AspectRatioSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectWidth > 0 && aspectHeight > 0) {
            // Cross-multiplying compares the two ratios without dividing. For 1000x500 offered and
            // 16:9, 1000*9 > 500*16, so the width becomes 500*16/9 = 888.
            if (width * aspectHeight > height * aspectWidth) {
                width = height * aspectWidth / aspectHeight;
            } else {
                height = width * aspectHeight / aspectWidth;
            }
        }
        setMeasuredDimension(width, height);
    }
}
