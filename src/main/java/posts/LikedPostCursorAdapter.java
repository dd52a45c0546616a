package posts;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import app.post.render.MessageListAdapter;

import velvitor.android.R;

/**
 * Rows of one likes tab: liked posts from several topics with their topic name; column 10 is the
 * latest like time. On the received tab (kind 0) a post whose first like (column 13) is newer than
 * the space's read position is marked as new.
 */
public final class LikedPostCursorAdapter extends CursorAdapter {
    public final int kind;
    public final MessageListAdapter<MessageListAdapter.TopicMessageHolder> rows;
    /** The space's read_like_id, set with each cursor the load task delivers. */
    public long readLikeId = Long.MAX_VALUE;

    public LikedPostCursorAdapter(Activity activity, int kind) {
        super(activity, null, 0);
        this.kind = kind;
        rows = new MessageListAdapter<>(activity, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return rows.createView(parent, new MessageListAdapter.TopicMessageHolder());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        rows.bindView((MessageListAdapter.TopicMessageHolder) view.getTag(), cursor);
        // With read_like_id 500, a first like of 520 marks the row new; 500 does not.
        boolean unread = kind == 0 && cursor.getLong(13) > readLikeId;
        // 0 removes the background, so a recycled row does not keep the new marker.
        view.setBackgroundResource(unread ? R.drawable.post_item_background_new : 0);
    }
}
