/*
 * Creates and binds list rows for messages that also show their topic name. PostRenderer handles
 * the message part, and this class adds a tappable topic label. createView inflates the row and
 * wires the label to one shared TopicClickListener; bindView fills the row from the cursor and
 * stores the topic id in the label's tag for that listener to read.
 */
package app.post.render;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import velvitor.android.R;

public final class MessageListAdapter<T extends MessageListAdapter.TopicMessageHolder> {

    public final PostRenderer adapter;
    public final Context context;
    public final TopicClickListener topicClickListener;

    public MessageListAdapter(Context context, boolean contentsCollapsed) {
        this.context = context;
        this.adapter = new PostRenderer(context, contentsCollapsed, null);
        topicClickListener = new TopicClickListener(context);
    }

    public void bindView(TopicMessageHolder holder, Cursor cursor) {
        adapter.bindPost(holder, cursor);
        // columns 11 and 12 hold the topic id and the topic name
        holder.topicName.setTag(cursor.getLong(11));
        holder.topicName.setText(cursor.getString(12));
        holder.topicName.setVisibility(View.VISIBLE);
    }

    public View createView(ViewGroup parent, T holder) {
        View view = adapter.inflater.inflate(R.layout.multi_topic_message_list_item,
                parent, false);
        // The context given to the constructor must be an Activity, or this cast fails.
        holder.bindViews((Activity) context, view, null);
        holder.topicName = view.findViewById(R.id.topic_name_text);
        holder.topicName.setOnClickListener(topicClickListener);
        // The holder is stored as the row's tag so the row can be found and rebound later.
        view.setTag(holder);
        return view;
    }

    public static class TopicMessageHolder extends PostRenderer.ViewHolder {

        public TextView topicName;
    }
}
