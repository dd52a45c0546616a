/*
 * An API action that moves a topic into one of the user's topic groups within a space. prepare
 * only edits the local topics row, marking the topic grouped under groupId. execute sends the
 * matching POST to the group's add endpoint after refreshing the token, and checkResponse then
 * validates the reply.
 */
package app.db;

import app.api.ApiAction;
import app.api.VelvitorApi;

import okhttp3.FormBody;
import okhttp3.Response;

import velvitor.android.VelvitorApp;

public final class AddTopicToGroup implements ApiAction {
    public final long groupId;
    public final long topicId;
    public final String spaceKey;
    
    public AddTopicToGroup(final long groupId, final long topicId, final String spaceKey) {
        this.groupId = groupId;
        this.topicId = topicId;
        this.spaceKey = spaceKey;
    }
    
    @Override // app.api.ApiAction
    public void prepare() {
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update topics set my_topic_kind = 'grouped', topic_group_id = ? where _id = ?", new Object[] { this.groupId, this.topicId });
    }
    
    @Override // app.api.ApiAction
    public void execute() {
        final String s = "/api/v1/spaces/" + this.spaceKey + "/myTopics/myTopicGroups/" + this.groupId + "/topics/" + this.topicId + "/add";
        // The endpoint takes no fields, but the POST still carries an empty form body.
        final FormBody build = new FormBody.Builder().build();
        VelvitorApi.refreshTokenIfExpired();
        try (Response response = VelvitorApi.execute("POST", s, true, null, build)) {
            VelvitorApi.checkResponse(response, "POST", s, false);
        }
    }
}
