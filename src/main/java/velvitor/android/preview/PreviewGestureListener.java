/*
 * Forwards tap gestures from a PreviewTouchView to a PreviewCallback. A confirmed single tap calls
 * onSingleTap, and a double tap passes the view's current drawable to onDoubleTap. Each handler
 * then returns the superclass result.
 */
package velvitor.android.preview;

import android.view.GestureDetector;
import android.view.MotionEvent;

public final class PreviewGestureListener extends GestureDetector.SimpleOnGestureListener {

    public final PreviewTouchView touchView;
    public final PreviewTouchView.PreviewCallback callback;

    public PreviewGestureListener(PreviewTouchView touchView, PreviewTouchView.PreviewCallback callback) {
        this.touchView = touchView;
        this.callback = callback;
    }

    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event) {
        callback.onSingleTap();
        return super.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDoubleTap(final MotionEvent event) {
        callback.onDoubleTap(touchView.getDrawable());
        return super.onDoubleTap(event);
    }
}
