/*
 * Draws its picture through one Matrix that every gesture edits in place. fit resets it whenever
 * the size or the drawable changes, the scale listener multiplies it around the pinch focus, and
 * one-finger moves translate it. After each change keepInside works out where the picture now lies
 * and shifts it back. zoom tracks the total scale since the last fit, so pinching stays within 1x
 * to 5x.
 */
package com.evnoren.arbokatapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that fits its picture and lets the user zoom it with two fingers (1x to 5x) and
 * pan it with one, without leaving empty space where the picture is larger than the view.
 */
public class TouchImageView extends AppCompatImageView {
    private static final float MAX_ZOOM = 5f;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final PointF last = new PointF();
    private float zoom = 1f;

    public TouchImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so that zoom times factor stays in [1, MAX_ZOOM]: at zoom 4 a
                // detector factor of 1.5 is cut to 1.25, giving zoom 5; at zoom 1.2 a factor of
                // 0.5 is raised to 1/1.2, giving zoom 1.
                float factor = Math.max(1f / zoom, Math.min(detector.getScaleFactor(), MAX_ZOOM / zoom));
                zoom *= factor;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInside();
                return true;
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    /** Shows the whole picture centred in the view, at zoom 1. */
    private void fit() {
        Drawable d = getDrawable();
        // If these overrides run from the superclass constructor, the matrix field is not yet
        // initialised; without a size the target rectangle would be empty.
        if (d == null || getWidth() == 0 || getHeight() == 0 || matrix == null) return;
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        zoom = 1f;
        setImageMatrix(matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // The reference point is reset when a finger goes down or one of several lifts, so the
        // next move does not jump by the distance to a stale position.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            last.set(event.getX(), event.getY());
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
            matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
            last.set(event.getX(), event.getY());
            keepInside();
        }
        return true;
    }

    /** Moves the picture back so that it covers the view where it can, and stays centred where it can't. */
    private void keepInside() {
        Drawable d = getDrawable();
        if (d != null) {
            RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            matrix.mapRect(r);
            matrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
        }
        setImageMatrix(matrix);
    }

    private static float correction(float start, float end, int size) {
        // A picture no larger than the view is centred: start 100, end 300 and size 1000 give
        // (1000 - 400) / 2 = 300, which moves it to 400..600. Otherwise any edge that has moved
        // inside the view is pulled back to the border.
        if (end - start <= size) return (size - start - end) / 2f;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }
}
