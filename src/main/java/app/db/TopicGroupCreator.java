/*
 * Creates a topic group for one topic in two phases through the ApiAction prepare and execute
 * calls. prepare writes a placeholder group with _id -1 and moves the topic into it right away, so
 * the local tables hold the new group before the server replies. execute then posts the group name
 * and topic id to the API and inserts a group row under the id the server returns. It then points
 * the topic at that row and deletes the placeholder, which prepare must have created first.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;

import app.api.ApiAction;
import app.api.VelvitorApi;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

public final class TopicGroupCreator implements ApiAction {
    public final String spaceKey;
    public final String groupName;
    public final long topicId;

    public TopicGroupCreator(long topicId, String spaceKey, String groupName) {
        this.spaceKey = spaceKey;
        this.groupName = groupName;
        this.topicId = topicId;
    }

    @Override
    public void prepare() {
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 仮のグループ (_id = -1) を作り、トピックをそこへ移す
            db.execSQL("insert into topic_groups(_id, space_key, name, sort_type, is_muted, order_no, is_opened) " +
                    "values (-1, ?, ?, 'recent', 0, -1, 1)", new Object[]{spaceKey, groupName});
            // The kind 'grouped' matches the kind that saveMyTopics gives topics listed inside a
            // group.
            db.execSQL("update topics set my_topic_kind = 'grouped', topic_group_id = -1 where _id = ?",
                    new Object[]{topicId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void execute() throws JSONException {
        FormBody.Builder fb = new FormBody.Builder();
        fb.add("name", groupName);
        // Only one topic id is sent, as the first element of the topicIds form array.
        fb.add("topicIds[0]", String.valueOf(topicId));
        FormBody body = fb.build();

        String path = "/api/v2/spaces/" + spaceKey + "/myTopicGroups";
        VelvitorApi.refreshTokenIfExpired();
        JSONObject result;
        try (Response response = VelvitorApi.execute("POST", path, true, null, body)) {
            // checkResponse runs before parseJson, and the try-with-resources closes the response
            // even if either of them throws.
            VelvitorApi.checkResponse(response, "POST", path, false);
            result = VelvitorApi.parseJson(response);
        }
        JSONObject group = result.getJSONObject("myTopicGroup");
        int groupId = group.getInt("id");

        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // 仮のグループを API が返した ID のグループで置き換える
            db.execSQL("insert into topic_groups(_id, space_key, name, sort_type, is_muted, order_no, is_opened) " +
                    "values (?, ?, ?, 'recent', 0, -1, 1)", new Object[]{(long) groupId, spaceKey, groupName});
            // The topic is repointed to the real group before the placeholder is deleted, and all
            // three writes share one transaction, so they apply together or not at all.
            db.execSQL("update topics set topic_group_id = ? where _id = ?", new Object[]{groupId, topicId});
            db.execSQL("delete from topic_groups where _id = -1");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
