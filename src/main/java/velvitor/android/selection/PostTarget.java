/*
 * Describes where a composed message goes: into a talk, or into a talk that is also tied to a
 * Backlog issue. Callers ask isBacklog and post through TopicDao. In the Backlog case they can
 * then record the issue on the local talk row and register it with the server. The base versions
 * of those two steps do nothing, so a TalkPostTarget ignores them.
 */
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

public abstract class PostTarget implements Serializable {
    public abstract boolean isBacklog();
    public abstract Pair<JSONObject, Long> post(long topicId, String message, boolean connected) throws JSONException;

    /**
     * These are no-ops by default; only BacklogPostTarget overrides them.
     */
    public void updateBacklogIssue(String spaceUrl, String issueKey) {}
    public void integrateBacklog(long topicId, long projectId, String spaceUrl, String issueKey) throws JSONException {}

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
        public final Pair<JSONObject, Long> post(long topicId, String message, boolean connected) throws JSONException {
            // Sends -1 as the talk argument and passes talkId as the last argument. Offline, the
            // post is saved as failed, to be sent later.
            return TopicDao.postMessage(topicId, message, -1L, !connected, Collections.<Long>emptyList(), Collections.<Long>emptyList(), talkId);
        }

        @Override
        public final void updateBacklogIssue(String spaceUrl, String issueKey) {
            // Writes the Backlog space URL and issue key onto the local talks row whose _id is
            // talkId, using bound arguments.
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            db.execSQL("update talks set backlog_space_url = ?, backlog_issue_key = ? where _id = ?", new Object[]{spaceUrl, issueKey, talkId});
        }

        @Override
        public final void integrateBacklog(long topicId, long projectId, String spaceUrl, String issueKey) throws JSONException {
            // Sends the space URL, project id and issue key as JSON to the talk's Backlog
            // integration endpoint under the given topic. The response is ignored, and a
            // JSONException from building the body propagates to the caller.
            JSONObject body = new JSONObject();
            body.put("spaceUrl", spaceUrl);
            body.put("projectId", projectId);
            body.put("issueKey", issueKey);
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
        public final Pair<JSONObject, Long> post(long topicId, String message, boolean connected) throws JSONException {
            // Posts into the talk with no Backlog argument. Offline, the post is saved as failed,
            // to be sent later.
            return TopicDao.postMessage(topicId, message, talkId, !connected, Collections.<Long>emptyList(), Collections.<Long>emptyList(), null);
        }
    }
}
