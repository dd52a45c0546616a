/*
 * Unlike action for one post: prepare removes the local like, and execute calls the unlike API
 * with the topic id, then passes the JSON response and the listener's app event to
 * AppEventBuilder.
 */
package topic.handlers;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AnalyticsTracker;
import app.api.ApiAction;
import app.api.VelvitorApi;
import app.db.PostLikes;

import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEventBuilder;
import velvitor.android.topic.TopicListListener;

/**
 * Removes a like: prepare drops it locally, execute calls the unlike endpoint.
 */
public final class UnlikePostAction implements ApiAction {
    public final TopicListListener topic;
    public final long postId;

    public UnlikePostAction(TopicListListener topic, long postId) {
        this.topic = topic;
        this.postId = postId;
    }

    @Override
    public final void prepare() {
        // Only local state changes here; nothing goes to the server until execute.
        PostLikes.removeLike(this.postId);
    }

    @Override
    public final void execute() throws JSONException {
        TopicListListener next = this.topic;
        // The topic id and app event are read from the listener when execute runs; execute
        // declares JSONException, so such failures reach the caller.
        JSONObject jSONObject = VelvitorApi.unlikePost(next.topicId, this.postId);
        AnalyticsTracker analyticsTracker = VelvitorApp.instance.analytics;
        AppEventBuilder.buildUnlikeUpdated(jSONObject, next.appEvent);
        analyticsTracker.getClass();
    }
}
