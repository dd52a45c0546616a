package velvitor.android.selection;

import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import app.api.VelvitorApi;

import dao.TopicDao;

import java.io.Serializable;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;

/**
 * Where a message is posted. It is Serializable so it can travel in an Intent or Bundle. The
 * Backlog hooks do nothing unless a subclass overrides them.
 */
public abstract class PostTarget implements Serializable {
    public abstract boolean isBacklog();
    public abstract Pair<JSONObject, Long> post(long topicId, String s, boolean urgent) throws JSONException;

    public void updateBacklogIssue(String issue, String key) {}
    public void integrateBacklog(long topicId, long projectId, String issue, String key) throws JSONException {}

    public static final class BacklogPostTarget extends PostTarget {
        public final long talkId;

        public BacklogPostTarget(long talkId) {
            this.talkId = talkId;
        }

        @Override
        public final boolean isBacklog() {
            return true;
        }

        @Override
        public final Pair<JSONObject, Long> post(long topicId, String s, boolean notify) throws JSONException {
            // Sends -1 as the talk argument and passes talkId as the last argument. The third
            // boolean is the inverse of notify.
            return TopicDao.postMessage(topicId, s, -1L, !notify, Collections.<Long>emptyList(), Collections.<Long>emptyList(), talkId);
        }

        @Override
        public final void updateBacklogIssue(String issue, String key) {
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // The Backlog space URL is stored under the issue parameter, as its name here shows.
            db.execSQL("update talks set backlog_space_url = ?, backlog_issue_key = ? where _id = ?", new Object[]{issue, key, talkId});
        }

        @Override
        public final void integrateBacklog(long topicId, long projectId, String issue, String key) throws JSONException {
            JSONObject body = new JSONObject();
            body.put("spaceUrl", issue);
            body.put("projectId", projectId);
            body.put("issueKey", key);
            // The server response is ignored. A failed request shows up only through the exception
            // it throws.
            VelvitorApi.requestJson("POST", "/api/v1/topics/" + topicId + "/talks/" + talkId + "/integrate/backlog", body, VelvitorApi.ignoreResult);
        }
    }

    public static final class TalkPostTarget extends PostTarget {
        public final long talkId;

        public TalkPostTarget(long talkId) {
            this.talkId = talkId;
        }

        @Override
        public final boolean isBacklog() {
            return false;
        }

        @Override
        public final Pair<JSONObject, Long> post(long topicId, String s, boolean notify) throws JSONException {
            // Posts into the talk with no Backlog argument. The third boolean is the inverse of
            // notify.
            return TopicDao.postMessage(topicId, s, talkId, !notify, Collections.<Long>emptyList(), Collections.<Long>emptyList(), null);
        }
    }
}
