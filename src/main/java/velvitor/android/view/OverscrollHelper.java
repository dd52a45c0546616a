package velvitor.android.view;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import app.main.AppUtils;

/**
 * Pull to refresh for a list: dragging past the list's edge (the top, or the bottom when
 * atBottom is set) stretches the progress bar across the width, and letting go after a long
 * enough pull calls onRefresh. A bar that is already running a load is left alone.
 */
public final class OverscrollHelper {

    public interface RefreshListener {
        void onRefresh();
    }

    public final ProgressBar progressBar;
    public final boolean atBottom;
    public final RefreshListener listener;
    /** The pull length, in pixels, that triggers a refresh. */
    public final int threshold;
    public int distance;

    public OverscrollHelper(Context context, ProgressBar progressBar, boolean atBottom, RefreshListener listener) {
        this.progressBar = progressBar;
        this.atBottom = atBottom;
        this.listener = listener;
        this.threshold = (int) (120 * context.getResources().getDisplayMetrics().density);
    }

    /** Whether a load is showing its running bar. */
    public boolean isLoading() {
        return progressBar.getVisibility() == View.VISIBLE && progressBar.isIndeterminate();
    }

    /** deltaY is the list's overscroll step: negative past the top, positive past the bottom. */
    public void onOverscroll(int deltaY, boolean isTouchEvent) {
        if (!isTouchEvent || isLoading()) {
            return;
        }
        distance = Math.max(0, distance + (atBottom ? deltaY : -deltaY));
        if (distance == 0) {
            return;
        }
        View parent = (View) progressBar.getParent();
        progressBar.setIndeterminate(false);
        progressBar.setMax(1);
        progressBar.setProgress(1);
        progressBar.getLayoutParams().width = parent.getWidth() * Math.min(distance, threshold) / threshold;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.requestLayout();
    }

    /** Called when the finger leaves the list. */
    public void release() {
        if (distance == 0) {
            return;
        }
        boolean refresh = distance >= threshold;
        distance = 0;
        if (refresh) {
            listener.onRefresh();
        }
        // A refresh that started a load made the bar indeterminate; otherwise the pull bar goes.
        if (!progressBar.isIndeterminate()) {
            AppUtils.resetProgressBar(progressBar);
        }
    }
}
