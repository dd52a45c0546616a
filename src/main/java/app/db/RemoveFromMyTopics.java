/*
 * Removes a topic from the user's topics in a space. prepare clears the topic's my_topic_kind and
 * group in the local topics row. execute sends a DELETE for the same topic after refreshing the
 * token, and checkResponse validates the reply.
 */
package app.db;

import app.api.ApiAction;
import app.api.VelvitorApi;

import okhttp3.Response;

import velvitor.android.VelvitorApp;

public final class RemoveFromMyTopics implements ApiAction {
    public final long topicId;
    public final String spaceKey;

    public RemoveFromMyTopics(final long topicId, final String spaceKey) {
        this.topicId = topicId;
        this.spaceKey = spaceKey;
    }

    @Override // app.api.ApiAction
    public void prepare() {
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update topics set my_topic_kind = null, topic_group_id = null where _id = ?", new Object[]{this.topicId});
    }

    @Override // app.api.ApiAction
    public void execute() {
        final String s = "/api/v1/spaces/" + this.spaceKey + "/myTopics/topics/" + this.topicId;
        VelvitorApi.refreshTokenIfExpired();
        // The DELETE carries no request body, so null is passed.
        try (Response response = VelvitorApi.execute("DELETE", s, true, null, null)) {
            VelvitorApi.checkResponse(response, "DELETE", s, false);
        }
    }
}
