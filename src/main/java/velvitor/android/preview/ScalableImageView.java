/*
 * A full-screen view that draws one drawable, offset by translateX and translateY and scaled by
 * scale about the drawable's centre, and lets the user pan it with one finger once zoomed in. Each
 * touch event goes first to a ScaleGestureDetector, then through pan logic that tracks a single
 * pointer by id. It reaches a GestureDetector only while no scale gesture is in progress. The two
 * detector listeners take this view and work on its public fields.
 */
package velvitor.android.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import listeners.ScalableImageGestureListener;
import listeners.ScalableImageScaleListener;

public class ScalableImageView extends View {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;

    public Runnable hideCallback;
    public Drawable drawable;
    /**
     * Id of the pointer that drives panning; -1 between gestures.
     */
    public int pointerId = -1;
    public float scale = 1.0f;
    public float lastX, lastY;
    public float translateX, translateY;

    public ScalableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs, 0);
        this.scaleDetector = new ScaleGestureDetector(context, new ScalableImageScaleListener(this));
        this.gestureDetector = new GestureDetector(getContext(), new ScalableImageGestureListener(this));
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (drawable == null || getVisibility() != View.VISIBLE) {
            return;
        }

        // The focus is the drawable's own centre in its unscaled coordinates, so zooming keeps
        // that centre fixed while the translation moves it around the view.
        final float focusX = drawable.getIntrinsicWidth() / 2;
        final float focusY = drawable.getIntrinsicHeight() / 2;
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale, focusX, focusY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                lastX = event.getX();
                lastY = event.getY();
                pointerId = event.getPointerId(0);
                break;
            }
            // When the tracked finger lifts while another stays down, tracking moves to the other
            // finger (index 1 if index 0 lifted, else 0). The last position restarts there, so the
            // image does not jump by the distance between fingers.
            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >>
                                         MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                final int upId = event.getPointerId(pointerIndex);
                if (upId == pointerId) {
                    final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                    lastX = event.getX(newPointerIndex);
                    lastY = event.getY(newPointerIndex);
                    pointerId = event.getPointerId(newPointerIndex);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Panning applies only when zoomed past 1; lastX and lastY keep updating during a
                // scale gesture, so panning resumes from the current finger position.
                if (scale > 1f) {
                    final int currentPointerIndex = event.findPointerIndex(pointerId);
                    final float x = event.getX(currentPointerIndex);
                    final float y = event.getY(currentPointerIndex);

                    // Only move if the ScaleGestureDetector isn't processing a gesture.
                    if (!scaleDetector.isInProgress()) {
                        final float dx = x - lastX;
                        final float dy = y - lastY;
                        translateX += dx;
                        translateY += dy;
                        invalidate();
                    }

                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                pointerId = -1;
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                pointerId = -1;
                break;
            }
        }

        // Tap gestures are only detected while no scale gesture is in progress.
        if (scaleDetector.isInProgress() == false) {
            gestureDetector.onTouchEvent(event);
        }
        return true;
    }

    public void setHideCallback(final Runnable callback) {
        hideCallback = callback;
    }
}
