/*
 * Archives, unarchives or deletes one topic once the user confirms. A tap shows a confirmation
 * dialog. OK reports the action to busyCallback and starts TopicActionTask on the thread pool. The
 * task calls the server first and then updates the local topics table. resultCallback is built
 * once per listener: on success it sets the activity's result and finishes it, and when the task
 * ends it clears the busy state with null.
 */
package app.topic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;

import org.json.JSONException;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import callback.ResultCallback;

import velvitor.android.VelvitorApp;

/**
 * Archives, unarchives or deletes a topic after asking. busyCallback gets the action while the
 * request runs and null when it ends; on success the activity finishes with RESULT_OK and the
 * extra "deleted" (true) or "archived" (the new state) for the topic screen.
 */
public final class TopicActionClickListener implements View.OnClickListener {
    public final TopicAction action;
    public final Activity activity;
    public final ResultCallback<Object> busyCallback;
    public final long topicId;
    /** Held here because the task keeps its callback only weakly. */
    public final WeakAsyncTask.Callback<Void, Void> resultCallback;

    public TopicActionClickListener(TopicAction action, Activity activity, ResultCallback<Object> busyCallback, long topicId) {
        this.action = action;
        this.activity = activity;
        this.busyCallback = busyCallback;
        this.topicId = topicId;
        // One callback serves every task this listener starts, so repeated confirmations all
        // report through the same result and finish handling.
        resultCallback = new WeakAsyncTask.Callback<Void, Void>(activity, true) {
            @Override
            public void onSuccess(WeakAsyncTask task, Void result) {
                Intent data = new Intent();
                // DELETE sends only "deleted". The other two actions send "archived": true after
                // ARCHIVE and false after UNARCHIVE.
                if (TopicActionClickListener.this.action == TopicAction.DELETE) {
                    data.putExtra("deleted", true);
                } else {
                    data.putExtra("archived", TopicActionClickListener.this.action == TopicAction.ARCHIVE);
                }
                // This is reached only on success, so the screen closes only after the server
                // request and the local update both ran without throwing.
                TopicActionClickListener.this.activity.setResult(Activity.RESULT_OK, data);
                TopicActionClickListener.this.activity.finish();
            }

            @Override
            public void onFinished(WeakAsyncTask task) {
                // Clearing with null here, rather than in onSuccess, resets the busy state after a
                // failed request as well.
                TopicActionClickListener.this.busyCallback.accept(null);
            }
        };
    }

    @Override
    public void onClick(View v) {
        new AlertDialog.Builder(activity)
                .setMessage(action.confirmMessage)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The busy state is set before the task starts. Cancel never reaches this
                        // code, so there is nothing to reset then.
                        busyCallback.accept(action);
                        new TopicActionTask(action, topicId, resultCallback)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Sends the action to the server, then applies it to the local topics table.
     */
    public static final class TopicActionTask extends WeakAsyncTask<Void, Void> {
        public final TopicAction action;
        public final long topicId;

        public TopicActionTask(TopicAction action, long topicId, Callback<Void, Void> callback) {
            super(callback);
            this.action = action;
            this.topicId = topicId;
        }

        @Override
        public Void computeResult() throws IOException, JSONException {
            // For topic 42 the path is "/api/v1/topics/42". Archive and unarchive POST to it with
            // a suffix; delete uses the bare path.
            String path = "/api/v1/topics/" + topicId;
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            String[] args = new String[]{Long.toString(topicId)};
            // Each branch sends the server request before touching the database. If the request
            // throws IOException or JSONException, the local row stays as it was.
            switch (action) {
                case ARCHIVE:
                    VelvitorApi.requestJson("POST", path + "/archive", null, VelvitorApi.ignoreResult);
                    db.execSQL("update topics set archived = 1 where _id = ?", args);
                    break;
                case UNARCHIVE:
                    VelvitorApi.requestJson("POST", path + "/unarchive", null, VelvitorApi.ignoreResult);
                    db.execSQL("update topics set archived = 0 where _id = ?", args);
                    break;
                // The default branch handles DELETE, the only constant left after ARCHIVE and
                // UNARCHIVE.
                default:
                    VelvitorApi.requestJson("DELETE", path, null, VelvitorApi.ignoreResult);
                    // Posts, talks and members of the topic go with it (ON DELETE CASCADE).
                    db.execSQL("delete from topics where _id = ?", args);
                    break;
            }
            // The result is Void, so success is signalled only by returning without an exception.
            return null;
        }
    }
}
