/*
 * Like action for one post: prepare changes only local like state, and execute sends the like
 * together with the topic id and app event that the listener holds.
 */
package topic.handlers;

import org.json.JSONException;

import app.api.ApiAction;
import app.db.PostLikes;

import velvitor.android.analytics.AppEvent;
import velvitor.android.topic.TopicListListener;

/**
 * Prepare records a like locally and execute sends that like for the post.
 */
public final class LikePostAction implements ApiAction {
    public final TopicListListener topic;
    public final long postId;

    public LikePostAction(TopicListListener topic, long postId) {
        this.topic = topic;
        this.postId = postId;
    }

    @Override
    public final void prepare() {
        // Only the post id is needed locally; the topic listener is not touched until execute.
        PostLikes.addLike(this.postId);
    }

    @Override
    public final void execute() throws JSONException {
        TopicListListener next = this.topic;
        long topicId = next.topicId;
        long postId = this.postId;
        AppEvent.EntryPointTab connector = next.appEvent;
        // Topic id and entry point are read from the listener when execute runs, not when the
        // action is built.
        PostLikes.sendLike(topicId, postId, connector);
    }
}
