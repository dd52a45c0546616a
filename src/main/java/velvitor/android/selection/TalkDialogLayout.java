/*
 * Backs the create-talk and post-to-Backlog dialog and carries out its two outcomes. createTalk
 * starts a CreateTalkTask whose result goes to a MemberSelectCallback kept in pendingTask. That
 * task posts the subject and post ids to the server, stores the returned topic, talk and talk-post
 * links locally, and yields the new talk id. postToBacklog notifies the listener of the chosen
 * target, then launches a Backlog share intent with the subject and body, plus the space URL and
 * project id when the topic has a linked Backlog project.
 */
package velvitor.android.selection;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Pair;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;

import backlog.BacklogIntents;

import dao.TopicDao;

import java.util.Collections;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;

public class TalkDialogLayout extends LinearLayout {
    public AlertDialog dialog;
    public SelectionListener listener;
    public Activity activity;
    public EditText subjectInput;
    public Button confirmButton;
    public Runnable onPosted;
    public boolean createTalk;
    public MemberSelectCallback pendingTask;

    public TalkDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void createTalk(TalkDialogLayout layout, long topicId, String subject, Set<Long> postIds) {
        MemberSelectCallback task = new MemberSelectCallback(layout, layout.activity, topicId, subject);
        // The callback is kept on the layout, and the task is given the same object.
        layout.pendingTask = task;
        new CreateTalkTask(topicId, subject, postIds, task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public static void postToBacklog(TalkDialogLayout layout, long topicId, boolean backlog, PostTarget target, String subject, String body) {
        // The listener is told about the target before the intent check, so it runs even when the
        // Backlog app is missing and the method returns early.
        layout.listener.onSelected(target);

        Intent intent = BacklogIntents.createShareIntent(layout.activity);
        if (intent == null) {
            BacklogIntents.showGetBacklogAppDialog(layout.activity);
            return;
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getReadableDatabase();
        // Only the first row for the topic is used; with no row, the intent gets no project
        // extras.
        Cursor c = db.rawQuery("select space_url, project_id from topic_backlog_projects where topic_id = ?", new String[]{Long.toString(topicId)});
        Pair<String, Integer> project = null;
        if (c.moveToFirst()) {
            project = Pair.create(c.getString(0), c.getInt(1));
        }
        c.close();
        if (project != null) {
            intent.putExtra("backlog.spaceUrl", project.first);
            intent.putExtra("backlog.projectId", project.second.intValue());
        }
        new AppEvent.BacklogIssueDialogPostButtonClicked(backlog);
        // The outcome comes back to the activity's onActivityResult under request code 30.
        layout.activity.startActivityForResult(intent, 30);
    }

    public interface SelectionListener {
        public void onSelected(PostTarget target);
    }

    public static final class CreateTalkTask extends WeakAsyncTask {
        public final long topicId;
        public final String talkName;
        public final Set<Long> postIds;

        public CreateTalkTask(long topicId, String subject, Set<Long> posts, WeakAsyncTask.Callback<Void, Long> callback) {
            super(callback);
            this.topicId = topicId;
            this.talkName = subject;
            this.postIds = posts;
        }

        @Override
        public final Object computeResult() throws JSONException {
            JSONObject args = new JSONObject();
            args.put("talkName", talkName);
            args.put("postIds", new JSONArray(postIds));

            // The response is read for topic, talk and postIds; a missing key throws JSONException
            // before anything is saved.
            JSONObject response = VelvitorApi.requestJson("POST", "/api/v1/topics/" + topicId + "/talks", args, VelvitorApi.jsonParser);
            new AppEvent.TalkCreated(response.getJSONArray("postIds").length());

            JSONObject topic = response.getJSONObject("topic");
            JSONObject talk = response.getJSONObject("talk");

            long talkId = talk.getLong("id");
            // Link rows are written from the postIds in the response, not from the ids that were
            // sent.
            JSONArray ids = response.getJSONArray("postIds");

            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // Topic, talk and all link rows are saved in one transaction. Any failure skips
            // setTransactionSuccessful, so endTransaction rolls everything back.
            db.beginTransaction();
            try {
                TopicDao.saveTopics(db, Collections.singletonList(topic));
                TopicDao.saveTalks(db, Collections.singletonList(talk), Collections.<Long>emptySet());

                // One compiled insert is rebound for each post; for example, talk 12 with postIds
                // [4, 9] inserts (12, 4) and then (12, 9).
                SQLiteStatement statement = db.compileStatement("insert into talk_posts(talk_id, post_id) values(?, ?)");
                for (int i = 0; i < ids.length(); i++) {
                    long postId = ids.getLong(i);
                    statement.bindLong(1, talkId);
                    statement.bindLong(2, postId);
                    statement.executeInsert();
                }
                statement.close();
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // The new talk id is the task's result, passed to the callback.
            return talkId;
        }
    }
}
