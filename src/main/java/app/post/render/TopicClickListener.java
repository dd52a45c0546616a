/*
 * Opens TopicActivity for the clicked view's topic, passing the id as the "topicId" extra; the
 * view's tag must hold a Long, which MessageListAdapter.bindView sets.
 */
package app.post.render;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import velvitor.android.topic.TopicActivity;

public final class TopicClickListener implements View.OnClickListener {

    public final Context context;

    public TopicClickListener(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View view) {
        long topicId = (Long) view.getTag();
        Intent intent = new Intent(context, TopicActivity.class);
        intent.putExtra("topicId", topicId);
        context.startActivity(intent);
    }
}
