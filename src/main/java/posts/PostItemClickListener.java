/*
 * Handles taps on a likes list by starting AroundPostActivity from the pager adapter's activity.
 * It passes the tapped row id as postId and the likes tab as the entry point.
 */
package posts;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import velvitor.android.analytics.AppEvent;
import velvitor.android.likesactivity.LikesPagerAdapter;
import velvitor.android.topic.AroundPostActivity;

/**
 * Opens the tapped liked post (the row id is the post id) among its neighbours.
 */
public final class PostItemClickListener implements AdapterView.OnItemClickListener {
    public final LikesPagerAdapter adapter;

    public PostItemClickListener(LikesPagerAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(adapter.activity, AroundPostActivity.class);
        // id is a long here, so the receiving activity has to read postId as a long extra.
        intent.putExtra("postId", id);
        intent.putExtra("entrypoint_tab", AppEvent.EntryPointTab.LikesActivity);
        adapter.activity.startActivity(intent);
    }
}
