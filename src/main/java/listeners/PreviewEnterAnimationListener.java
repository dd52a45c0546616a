package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import velvitor.android.preview.PreviewImageActivity;

/**
 * Ends the preview's enter zoom: once the image has also arrived, the pager takes the static
 * image's place (whichever of the two finishes last makes the swap).
 */
public final class PreviewEnterAnimationListener extends AnimatorListenerAdapter {
    public final PreviewImageActivity activity;

    public PreviewEnterAnimationListener(PreviewImageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Set first, so the image side, if it finishes later, sees the animation is over and makes
        // the swap.
        activity.loaded = true;
        // No drawable yet means the image is still loading; the swap is left to it.
        if (activity.imageView.getDrawable() != null) {
            activity.pager.setVisibility(View.VISIBLE);
            activity.imageView.setVisibility(View.INVISIBLE);
        }
    }
}
