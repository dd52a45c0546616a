package listeners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import velvitor.android.preview.ScalableImageView;

/**
 * A double tap on the zoomed image closes it, and the hide callback brings the pager back.
 */
public final class ScalableImageGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ScalableImageView view;

    public ScalableImageGestureListener(ScalableImageView view) {
        this.view = view;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.setVisibility(View.INVISIBLE);
        // Optional; without it the image is only hidden and the pager is not brought back.
        if (view.hideCallback != null) {
            view.hideCallback.run();
        }
        // true consumes the double tap.
        return true;
    }
}
