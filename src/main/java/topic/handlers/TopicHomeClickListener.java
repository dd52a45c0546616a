package topic.handlers;

import android.content.Intent;
import android.view.View;

import velvitor.android.dm.DirectMessageActivity;
import velvitor.android.main.MainActivity;
import velvitor.android.topic.TopicActivity;

/**
 * Home button handler for a topic screen; a non-null account name marks a direct-message
 * conversation.
 */
public final class TopicHomeClickListener implements View.OnClickListener {
    public final TopicActivity activity;

    public TopicHomeClickListener(TopicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Direct messages go to the direct message list and skip the main screen logic below.
        if (this.activity.topicState.accountName != null) {
            this.activity.startActivity(new Intent(this.activity, DirectMessageActivity.class));
            return;
        }
        Intent intent = new Intent(this.activity, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and finishes the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String active = this.activity.getIntent().getStringExtra("dropdownItem");
        // A dropdown extra given to this activity is passed back unchanged; otherwise archived
        // takes precedence over my topic group, and ALL_TOPICS is the fallback.
        if (active == null) {
            if (this.activity.topicState.archived) {
                intent.putExtra("dropdownItem", "ARCHIVED_TOPICS");
            } else if (this.activity.topicState.myTopicGroup) {
                intent.putExtra("dropdownItem", "MY_TOPIC_GROUPS");
            } else {
                intent.putExtra("dropdownItem", "ALL_TOPICS");
            }
        } else {
            intent.putExtra("dropdownItem", active);
        }
        this.activity.startActivity(intent);
    }
}
