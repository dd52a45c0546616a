/*
 * An image view used as a pager page that feeds every touch event to a GestureDetector wired to
 * PreviewGestureListener, which turns taps into PreviewCallback calls.
 */
package velvitor.android.preview;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public final class PreviewTouchView extends AppCompatImageView {
    public interface PreviewCallback {
        void onSingleTap();

        void onDoubleTap(Drawable drawable);
    }

    public final GestureDetector gestureDetector;

    public PreviewTouchView(PreviewImageActivity activity, final PreviewCallback callback) {
        super(activity, null);
        this.gestureDetector = new GestureDetector(activity, new PreviewGestureListener(this, callback));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Returns true even when the detector consumed nothing, so the view keeps getting the rest
        // of each gesture, which double-tap detection needs.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
