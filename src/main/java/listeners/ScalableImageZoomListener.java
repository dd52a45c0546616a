/*
 * Each animation frame copies the animated value into the image's scale field and asks the view to
 * redraw.
 */
package listeners;

import android.animation.ValueAnimator;

import velvitor.android.preview.ScalableImageView;

/**
 * Applies each animated scale value to the zoomable image.
 */
public final class ScalableImageZoomListener implements ValueAnimator.AnimatorUpdateListener {
    public final ScalableImageView view;

    public ScalableImageZoomListener(ScalableImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The animator must yield Float values, as ValueAnimator.ofFloat does, or this cast
        // throws.
        view.scale = (Float) animation.getAnimatedValue();
        view.invalidate();
    }
}
