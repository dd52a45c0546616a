package searchmodel;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import java.util.regex.Pattern;

import app.main.AppUtils;
import app.post.render.MessageListAdapter;
import app.post.render.PostRenderer;

import velvitor.android.R;

/**
 * Search result rows: posts from several topics (columns as in SearchActivity.SearchTask), each
 * with its topic name, the searched keyword highlighted in the message text and title.
 */
public final class SearchResultAdapter extends CursorAdapter {
    public final MessageListAdapter<MessageListAdapter.TopicMessageHolder> rows;
    /** Set by the activity before it hands over a new result cursor; null highlights nothing. */
    public Pattern keywordPattern;

    public SearchResultAdapter(Activity activity) {
        // No cursor at first; the activity swaps one in later. Flags 0 registers no content
        // observer, so the rows do not requery themselves.
        super(activity, null, 0);
        // Contents are shown open, since column 11 holds the topic id, not a collapse flag.
        rows = new MessageListAdapter<>(activity, false);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return rows.createView(parent, new MessageListAdapter.TopicMessageHolder());
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // This works only for views made by newView, which passes a TopicMessageHolder to
        // rows.createView.
        MessageListAdapter.TopicMessageHolder holder = (MessageListAdapter.TopicMessageHolder) view.getTag();
        // The row is bound before highlighting, so the marks land on the text that was just set
        // rather than being overwritten.
        rows.bindView(holder, cursor);
        // With no pattern, the row stays as rows bound it.
        if (keywordPattern == null) {
            return;
        }
        // The colour is looked up once per row, not once per child.
        int color = AppUtils.getColor(R.color.keyword_highlight);
        // Only TextView children of messagesLayout are highlighted; other children are left as
        // they are.
        for (int i = 0; i < holder.messagesLayout.getChildCount(); i++) {
            View child = holder.messagesLayout.getChildAt(i);
            if (child instanceof TextView) {
                PostRenderer.ViewHolder.highlight((TextView) child, keywordPattern, color);
            }
        }
        PostRenderer.ViewHolder.highlight(holder.contentsTitleText, keywordPattern, color);
        PostRenderer.ViewHolder.highlight(holder.contentsText, keywordPattern, color);
    }
}
