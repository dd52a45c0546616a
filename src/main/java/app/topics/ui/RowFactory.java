/*
 * Holds the context, inflater and pixel sizes used to build list rows, and creates thin grey
 * divider views. Sizes are read once from resources at construction, so later rows reuse them.
 */
package app.topics.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.main.AppUtils;

import velvitor.android.R;

public final class RowFactory {
    public final Context context;
    /**
     * Not final and not set by the constructor, so it stays null until assigned.
     */
    public RecentlyJoinedListener infoClickListener;
    public final LayoutInflater inflater;
    public final int indicatorTopMargin;
    public final int dividerHeight;

    public RowFactory(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
        Resources resources = context.getResources();
        this.indicatorTopMargin = resources.getDimensionPixelSize(R.dimen.margin);
        // Rounds density up so the divider is never under one pixel; a density of 2.625 gives 3
        // px, and 1.0 gives 1 px.
        this.dividerHeight = ((int) Math.ceil(resources.getDisplayMetrics().density));
    }

    public final View createDividerView() {
        View view = new View(this.context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.dividerHeight));
        view.setBackgroundColor(AppUtils.getColor(R.color.greyish));
        return view;
    }

    /**
     * Caches a group row's child views so they can be reused without looking them up again.
     */
    public static final class GroupViewHolder {
        public View indicatorImage;
        public TextView nameText;
        public View unreadDot;
        public View muteImage;
        public View infoImage;
    }
}
