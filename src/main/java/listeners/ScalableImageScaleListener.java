package listeners;

import android.view.ScaleGestureDetector;

import velvitor.android.preview.ScalableImageView;

/**
 * Pinch zoom for the zoomable image, kept between its intrinsic size and five times it.
 */
public final class ScalableImageScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public static final float MIN_SCALE = 1f;
    public static final float MAX_SCALE = 5f;

    public final ScalableImageView view;

    public ScalableImageScaleListener(ScalableImageView view) {
        this.view = view;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Factors multiply: at 4, a factor of 1.5 gives 6, clamped to 5; at 1, a factor of 0.8
        // gives 0.8, clamped to 1.
        view.scale = Math.max(MIN_SCALE, Math.min(view.scale * detector.getScaleFactor(), MAX_SCALE));
        view.invalidate();
        // true makes the detector restart its factor, so each call gets only the change since the
        // last.
        return true;
    }
}
