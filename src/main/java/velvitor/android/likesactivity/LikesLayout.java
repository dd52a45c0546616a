/*
 * Lays out a grid of icon images from pairs of image address and flag, with flagged items drawn as
 * FlaggedImageView. onMeasure derives the column count from the width. When the grid is not
 * expanded and there are more icons than columns, it shows one row and puts a "+N" circle in the
 * last column. Tapping that circle expands the grid to show every icon.
 */
package velvitor.android.likesactivity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.main.AppUtils;

import java.util.List;

import androidx.core.util.Pair;

import velvitor.android.R;

import widget.IconViewFactory;

public class LikesLayout extends GridLayout {

    public final IconViewFactory viewFactory;
    public List<Pair<String, Boolean>> items;
    public boolean expanded;
    public TextView moreView;

    public LikesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewFactory = new IconViewFactory(context);
    }

    /**
     * items must be set first, as setData does. The more button is only handled once a column
     * count exists.
     */
    public final void addItemViews() {
        for (Pair<String, Boolean> i : items) {
            final ImageView v;
            if (i.second) {
                v = new IconViewFactory.FlaggedImageView(viewFactory.context);
            } else {
                v = new ImageView(viewFactory.context);
            }
            v.setLayoutParams(viewFactory.createLayoutParams());
            AppUtils.loadImage(i.first, v);
            addView(v);
        }

        final int n = getColumnCount();
        if (n > 0) {
            updateMoreButton();
        }
    }

    public final void updateMoreButton() {
        final int columns = getColumnCount();
        final int count = getChildCount();
        if (expanded) {
            for (int i = 0; i < count; i++) {
                getChildAt(i).setVisibility(View.VISIBLE);
            }
        } else {
            // Example: 5 columns and 8 icons. Four icons stay visible, four are hidden, and "+4"
            // is inserted at index 4, the last column.
            final boolean more = (count > columns);
            final int displayCount = (more ? columns - 1 : columns);
            for (int i = 0; i < count; i++) {
                getChildAt(i).setVisibility(i < displayCount ? View.VISIBLE : View.GONE);
            }
            if (more) {
                if (moreView == null) {
                    final Context context = getContext();
                    moreView = new TextView(context);
                    moreView.setBackgroundResource(R.drawable.circle);
                    moreView.setGravity(Gravity.CENTER);
                    moreView.setTextAppearance(R.style.MoreNumberText);
                    moreView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Expanding removes the circle, so the next update makes every icon
                            // visible and adds no button.
                            LikesLayout.this.expanded = true;
                            removeView(moreView);
                            LikesLayout.this.updateMoreButton();
                        }
                    });
                }
                moreView.setText("+" + (count - displayCount));
                addView(moreView, columns - 1, viewFactory.createLayoutParams());
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // With an unchanged width, the column count is not recomputed.
        if (getMeasuredWidth() == width) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Each icon takes its size plus a margin on each side. For example, a width of 300 with
        // size 40 and margin 5 gives 300 / 50 = 6 columns.
        final int colmns = width / (viewFactory.margin * 2 + viewFactory.size);

        if (colmns < getColumnCount()) {
            // Fewer columns than before rebuilds every child. Otherwise only the old circle is
            // removed and the visibility and count are redone.
            removeAllViews();
            setColumnCount(colmns);
            addItemViews();
        } else {
            if (moreView != null) {
                removeView(moreView);
            }
            setColumnCount(colmns);
            updateMoreButton();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setData(List<Pair<String, Boolean>> items) {
        this.items = items;
        removeAllViews();
        addItemViews();
    }
}
