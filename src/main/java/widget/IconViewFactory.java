package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.GridLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import velvitor.android.R;

/**
 * Sizes for the liker icons of a LikesLayout: each icon is size x size pixels with margin on every
 * side.
 */
public final class IconViewFactory {
    public final Context context;
    public final int size;
    public final int margin;

    public IconViewFactory(Context context) {
        this.context = context;
        size = context.getResources().getDimensionPixelSize(R.dimen.like_icon_size);
        margin = context.getResources().getDimensionPixelSize(R.dimen.like_icon_margin);
    }

    public GridLayout.LayoutParams createLayoutParams() {
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = size;
        params.height = size;
        params.setMargins(margin, margin, margin, margin);
        return params;
    }

    /**
     * A liker icon with a small badge in its lower right corner.
     */
    public static final class FlaggedImageView extends ImageView {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public FlaggedImageView(Context context) {
            super(context);
            paint.setColor(ContextCompat.getColor(context, R.color.orange));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float radius = Math.min(getWidth(), getHeight()) / 6f;
            canvas.drawCircle(getWidth() - radius, getHeight() - radius, radius, paint);
        }
    }
}
