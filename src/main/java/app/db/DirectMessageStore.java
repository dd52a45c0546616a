/*
 * Keeps the local direct-message topics of a space in step with a server response. Each item of
 * the topics array pairs a topic with a directMessage that holds the other account.
 * updateDirectMessageTopics first saves the topics, the accounts and their status profiles. It
 * then tags each topic row with its unread count, read position, partner account and space, and
 * deletes the space's earlier DM topics that the response no longer lists. Finally it stores the
 * unread topic count on the space and marks its DM notifications read. It opens no transaction of
 * its own.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import app.store.PostStore;

import account.AccountDao;

import dao.TopicDao;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.CursorUtils;

public final class DirectMessageStore {
    /**
     * Returns null when directMessage is absent or JSON null, since isNull covers both.
     */
    public static JSONObject getDirectMessageAccount(JSONObject item) throws JSONException {
        if (!item.isNull("directMessage")) {
            return item.getJSONObject("directMessage").getJSONObject("account");
        }
        return null;
    }

    public static int updateDirectMessageTopics(SQLiteDatabase database, String spaceKey, JSONObject response) throws JSONException {
        JSONArray topics = response.getJSONArray("topics");
        int length = topics.length();
        ArrayList topicList = new ArrayList();
        ArrayList accountList = new ArrayList();
        ArrayList directMessageList = new ArrayList();
        for (int i = 0; i < length; i++) {
            JSONObject item = topics.getJSONObject(i);
            // Here every item must have a directMessage. Otherwise getJSONObject throws before
            // anything is saved.
            JSONObject directMessage = item.getJSONObject("directMessage");
            topicList.add(item.getJSONObject("topic"));
            accountList.add(directMessage.getJSONObject("account"));
            directMessageList.add(directMessage);
        }
        TopicDao.saveTopics(database, topicList);
        AccountDao.saveAccounts(database, accountList);
        AccountDao.saveAccountStatusProfiles(database, directMessageList);
        int unreadTopicCount = 0;
        SQLiteStatement compileStatement = database.compileStatement("update topics set unread_count = ?, read_post_id = ?, dm_account_id = ?, space_key = ? where _id = ?");
        // Slot 0 holds the space key, the rest the ids of the topics to keep.
        Object[] args = new Object[(length + 1)];
        for (int i = 0; i < length; i++) {
            JSONObject item = topics.getJSONObject(i);
            // first is the unread count and second the read post id, as bound below.
            Pair readState = TopicDao.getReadState(item);
            long topicId = item.getJSONObject("topic").getLong("id");
            long accountId = item.getJSONObject("directMessage").getJSONObject("account").getLong("id");
            compileStatement.bindLong(1, ((Long) readState.first).longValue());
            compileStatement.bindLong(2, ((Long) readState.second).longValue());
            compileStatement.bindLong(3, accountId);
            compileStatement.bindString(4, spaceKey);
            compileStatement.bindLong(5, topicId);
            compileStatement.executeUpdateDelete();
            args[i + 1] = Long.valueOf(topicId);
            // Counts topics, not posts: three topics with 5, 0 and 2 unread give 2.
            if (((Long) readState.first).longValue() > 0) {
                unreadTopicCount++;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("delete from topics where ");
        sb.append("dm_account_id is not null and space_key = ?");
        // With no topics the not-in clause is dropped, so every DM topic of the space is deleted.
        // args then holds only the space key.
        if (length > 0) {
            sb.append(" and _id not in (");
            CursorUtils.appendPlaceholders(sb, length);
            sb.append(")");
        }
        args[0] = spaceKey;
        database.execSQL(sb.toString(), args);
        database.execSQL("update spaces set unread_dm_count = ? where key = ?", new Object[]{Integer.valueOf(unreadTopicCount), spaceKey});
        PostStore.markNotificationsRead(database, "dm_account_id is not null and space_key = ?", new Object[]{spaceKey});
        return unreadTopicCount;
    }
}
