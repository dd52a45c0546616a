/*
 * Builds the three pages of the likes pager, where each position is also the kind of liked posts
 * that page lists. Each page is inflated from list_layout. Its list is tagged with the kind for
 * the activity's scroll listener, and the page view is tagged with a PageHolder for
 * findPageHolder. Any cursor the activity left in the shared cursors array is taken over by the
 * new page's adapter.
 */
package velvitor.android.likesactivity;

import android.app.Activity;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.db.LikesActivity;

import posts.LikedPostCursorAdapter;
import posts.PostItemClickListener;

import velvitor.android.R;

public final class LikesPagerAdapter extends PagerAdapter {

    public final Activity activity;
    public final SparseArray<Cursor> cursors;
    public final PostItemClickListener itemClickListener;
    public final AbsListView.OnScrollListener scrollListener;

    public LikesPagerAdapter(Activity activity, SparseArray<Cursor> cursors, AbsListView.OnScrollListener scrollListener) {
        this.activity = activity;
        this.cursors = cursors;
        this.scrollListener = scrollListener;
        itemClickListener = new PostItemClickListener(this);
    }

    @Override
    public final int getCount() {
        // This is fixed at three, matching the positions read from LikesActivity.TABS.
        return 3;
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return activity.getString(LikesActivity.TABS.get(position).titleRes);
    }

    public static final class PageHolder {
        public int kind;
        public ListView list;
        public TextView emptyView;
        public ProgressBar progressBar;
        public ProgressBar nextProgressBar;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int kind) {
        final CursorAdapter adapter = new LikedPostCursorAdapter(activity, kind);
        final Cursor c = cursors.get(kind);
        if (c != null) {
            adapter.changeCursor(c);
            // With the slot cleared, the activity's onProgress finds no stored cursor for this
            // kind and so does not close the one this page now uses.
            cursors.remove(kind);
        }

        // Inflated without a parent, then added to the container below.
        final ViewGroup v = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.list_layout, null);
        final PageHolder ph = new PageHolder();
        ph.kind = kind;
        ph.list = (ListView) v.findViewById(android.R.id.list);
        ph.emptyView = (TextView) v.findViewById(android.R.id.empty);
        ph.progressBar = (ProgressBar) v.findViewById(R.id.progress_bar);
        ph.nextProgressBar = (ProgressBar) v.findViewById(R.id.next_progress_bar);

        ph.list.setTag(Integer.valueOf(kind));
        ph.list.setAdapter(adapter);
        ph.list.setOnItemClickListener(itemClickListener);
        ph.list.setOnScrollListener(scrollListener);

        ph.emptyView.setText(LikesActivity.TABS.get(kind).emptyMessageRes);

        // findPageHolder reads this tag to reach the list and progress bars for a kind.
        v.setTag(ph);
        container.addView(v);

        return v;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself, so identity is the match.
        return view == object;
    }

}
