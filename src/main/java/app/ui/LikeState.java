/*
 * Holds a post's like flag and count together with the view that shows the count, and renders them
 * onto a like button; countView must be set before binding.
 */
package app.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import velvitor.android.R;

public final class LikeState {
    public long postId;
    public boolean liked;
    public int likeCount;
    public TextView countView;

    public final void bindLikeState(ImageView likeButton) {
        int resource;
        int stringResource;
        // A count of zero or less hides the count view.
        if (likeCount > 0) {
            countView.setText(Integer.toString(likeCount));
            countView.setVisibility(View.VISIBLE);
        } else {
            countView.setVisibility(View.GONE);
        }
        // A count of 0 always gives the gray outline, even when liked is true. A count of 3 gives
        // the filled orange heart when liked and the orange outline when not.
        resource = likeCount > 0 ? liked ?
                R.drawable.heart_s_dark_orange_filled : R.drawable.heart_s_dark_orange_outlined :
                R.drawable.heart_s_gray_outlined;
        stringResource = liked ? R.string.description_unlike : R.string.description_like;
        likeButton.setImageResource(resource);
        likeButton.setContentDescription(likeButton.getContext().getString(stringResource));
    }
}
