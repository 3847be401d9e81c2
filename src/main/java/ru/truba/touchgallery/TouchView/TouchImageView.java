/*
 * An ImageView that zooms on a pinch by scaling its image matrix around the point the gesture is
 * centred on. mScale keeps the total zoom between 1 and MAX_SCALE. The first pinch switches the
 * view to MATRIX, starting from the fitted matrix. resetScale sets FIT_CENTER again.
 */
package ru.truba.touchgallery.TouchView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that zooms with a pinch, between its fitted size and four times that.
 */
public class TouchImageView extends ImageView
{
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector mScaleDetector;
    private float mScale = 1f;

    public TouchImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // Clamps the total and applies only the ratio. At mScale 3.5, a gesture factor of
                // 1.5 would give 5.25, which is capped at 4, so the matrix is scaled by 4/3.5,
                // about 1.14.
                float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
                float factor = scale / mScale;
                mScale = scale;
                if (getScaleType() != ScaleType.MATRIX) {
                    // The fitted matrix is copied before the type changes, so the picture keeps
                    // its place when MATRIX takes over.
                    Matrix fitted = new Matrix(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                    setImageMatrix(fitted);
                }
                Matrix matrix = new Matrix(getImageMatrix());
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    /**
     * Back to the fitted picture.
     */
    public void resetScale()
    {
        mScale = 1f;
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        mScaleDetector.onTouchEvent(event);
        // The event counts as handled while a pinch is going on; otherwise ImageView's own
        // handling decides.
        return mScaleDetector.isInProgress() || super.onTouchEvent(event);
    }
}
