/*
 * Pins a topic among the user's topics in a space. prepare updates the local row: one query finds
 * the highest order_no among the space's pinned topics and the topic's current group. It then
 * marks the topic pinned with the next order number, clears its group and keeps the old group in
 * ex_topic_group_id. execute posts the topic id to the pin endpoint after refreshing the token.
 */
package app.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.api.ApiAction;
import app.api.VelvitorApi;

import okhttp3.FormBody;
import okhttp3.Response;

import velvitor.android.VelvitorApp;

public final class PinTopic implements ApiAction {
    public final long topicId;
    public final String spaceKey;

    public PinTopic(final long topicId, final String spaceKey) {
        this.topicId = topicId;
        this.spaceKey = spaceKey;
    }

    @Override // app.api.ApiAction
    public void prepare() {
        final SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
        final long topicId = this.topicId;
        final String valueOf = String.valueOf(topicId);
        long groupId = 0L;
        int maxOrderNo = 0;
        // Both maxima come from one row: the first ignores unpinned rows and the second reads only
        // this topic's group. Example: pinned order_no 1 and 3 and the topic in group 7 give 3 and
        // 7, so the topic gets 4. With no matching rows max is NULL, getInt reads 0 and the first
        // pin gets 1.
        final Cursor rawQuery = writableDatabase.rawQuery("select max(case when my_topic_kind = 'pinned' then order_no else 0 end), max(case when _id = ? then topic_group_id else 0 end) from topics where space_key = ? and (my_topic_kind = 'pinned' or _id = ?)", new String[] { valueOf, this.spaceKey, valueOf });
        if (rawQuery.moveToFirst()) {
            maxOrderNo = rawQuery.getInt(0);
            groupId = rawQuery.getLong(1);
        }
        rawQuery.close();
        // A group id of 0 means the topic had no group, so null is stored instead.
        writableDatabase.execSQL("update topics set my_topic_kind = 'pinned', order_no = ?, topic_group_id = null, ex_topic_group_id = ? where _id = ?", new Object[] { maxOrderNo + 1, (groupId > 0L) ? Long.valueOf(groupId) : null, topicId });
    }
    
    @Override // app.api.ApiAction
    public void execute() {
        final FormBody.Builder formBodyBuilder = new FormBody.Builder();
        formBodyBuilder.add("topicId", String.valueOf(this.topicId));
        final FormBody build = formBodyBuilder.build();
        final String s = "/api/v1/spaces/" + this.spaceKey + "/myTopics/pin";
        VelvitorApi.refreshTokenIfExpired();
        try (Response response = VelvitorApi.execute("POST", s, true, null, build)) {
            VelvitorApi.checkResponse(response, "POST", s, false);
        }
    }
}
