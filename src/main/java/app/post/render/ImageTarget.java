/*
 * Glide target that shows a drawable in an ImageView. For picture-based drawables it also sizes
 * the view from the picture's intrinsic size, scaled by the owner's density and capped by the
 * given maxima.
 */
package app.post.render;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;

public final class ImageTarget extends DrawableImageViewTarget {

    public final PostRenderer owner;
    public final int maxWidth;
    public final int maxHeight;

    public ImageTarget(PostRenderer owner, ImageView view, int maxWidth, int maxHeight) {
        super(view);
        this.owner = owner;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    public void setResource(Drawable drawable) {
        super.setResource(drawable);
        if (drawable instanceof PictureDrawable) {
            ImageView imageView = this.view;
            int svgWidth = drawable.getIntrinsicWidth();
            int svgHeight = drawable.getIntrinsicHeight();
            // A maximum of 0 or less leaves that dimension of the layout params untouched. For
            // example, intrinsic width 24, density 2.0 and maxWidth 40 give min(48, 40) = 40.
            if (maxWidth > 0) {
                imageView.getLayoutParams().width = Math.min((int) (svgWidth * owner.density), maxWidth);
            }

            if (maxHeight > 0) {
                imageView.getLayoutParams().height = Math.min((int) (svgHeight * owner.density), maxHeight);
            }
            // The picture is drawn through a software layer rather than the hardware-accelerated
            // path.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }
}
