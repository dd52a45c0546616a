/*
 * Holds the state a post's action button needs: the host activity, topic and post ids, and hooks
 * for edit and delete. It also defines the two background tasks that change a post. Deletion runs
 * from a network check to a confirm dialog, then DeleteConfirmListener, then DeletePostTask; edits
 * come in through MessageEditListener into UpdatePostTask. The activity and both ids must be set
 * before either path runs, because both paths read them from the button.
 */
package velvitor.android.post;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.AttributeSet;
import android.util.Pair;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.ListPopupWindow;

import app.api.VelvitorApi;
import app.api.WeakAsyncTask;
import app.main.AppUtils;
import app.store.PostStore;
import app.ui.EmptyDialogClickListener;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;

import okhttp3.FormBody;
import okhttp3.Response;

import org.json.JSONException;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

public class MoreActionButton extends AppCompatImageButton {

    public Activity activity;
    public long topicId;
    public long postId;
    public Runnable onEdited;
    public Runnable onDeleted;

    /**
     * Set by MessageEditListener and DeleteConfirmListener respectively. The update callback is
     * reused across edits, while the delete callback is replaced on each confirm.
     */
    public WeakAsyncTask.Callback<Void, Void> updateCallback;
    public WeakAsyncTask.Callback<Void, Void> deleteCallback;
    public ListPopupWindow actionMenu;

    public MoreActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no network the error is shown and no dialog opens. Otherwise the OK button passes this
     * button to DeleteConfirmListener, which starts the deletion.
     */
    public static void confirmDelete(MoreActionButton button) {
        Activity activity = button.activity;
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showNetworkError(activity, false);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.message_confirm_delete_post);
        builder.setPositiveButton(activity.getText(R.string.button_ok), new DeleteConfirmListener(button));
        builder.setNegativeButton(activity.getText(R.string.button_cancel), new EmptyDialogClickListener());
        builder.show();
    }

    /**
     * Saves new text for one post. The local row and the stored message text are written in one
     * transaction, progress is reported, and then the text is sent to the server with a PUT.
     */
    public static final class UpdatePostTask extends WeakAsyncTask {

        public final long topicId;
        public final long postId;
        public final String message;

        public UpdatePostTask(long topicId, long postId, String message,
                WeakAsyncTask.Callback<Void, Void> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
            this.message = message;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            long postId = this.postId;
            String message = this.message;
            // The local copy is changed first, then the change is sent to the server.
            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            // Both writes commit together or not at all: if either one throws, endTransaction in
            // the finally block runs without a successful mark and the transaction rolls back.
            db.beginTransaction();
            try {
                db.execSQL("update posts set message = ?, updated_at = ? where _id = ?",
                        new Object[] {message, new Date().getTime(), postId});
                PostStore.insertPostMessages(db, Collections.singletonList(postId),
                        Collections.singletonList(Pair.create(postId, message)));
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Progress is reported after the local commit and before any network call.
            notifyProgressEmpty();

            long topicId = this.topicId;
            FormBody body = new FormBody.Builder()
                    .add("message", message)
                    .build();
            String uri = "/api/v1/topics/" + topicId + "/posts/" + postId;
            // The token is refreshed before the authenticated request, and try-with-resources
            // closes the response even when the check throws.
            VelvitorApi.refreshTokenIfExpired();
            try (Response response = VelvitorApi.execute("PUT", uri, true, null, body)) {
                VelvitorApi.checkResponse(response, "PUT", uri, false);
                return null;
            }
        }
    }

    /**
     * Deletes one post on the server first and only then removes its local row. If the request or
     * the response check throws, the exception leaves computeResult before the local delete runs,
     * so the post stays in the database.
     */
    public static final class DeletePostTask extends WeakAsyncTask {

        public final long topicId;
        public final long postId;

        public DeletePostTask(long topicId, long postId, WeakAsyncTask.Callback<Void, Void> callback) {
            super(callback);
            this.topicId = topicId;
            this.postId = postId;
        }

        @Override
        public final Object computeResult() throws IOException, JSONException {
            long topicId = this.topicId;
            long postId = this.postId;
            String uri = "/api/v1/topics/" + topicId + "/posts/" + postId;
            VelvitorApi.refreshTokenIfExpired();
            try (Response response = VelvitorApi.execute("DELETE", uri, true, null, null)) {
                VelvitorApi.checkResponse(response, "DELETE", uri, false);
            }

            SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
            db.execSQL("delete from posts where _id = ?", new Object[] {postId});

            return null;
        }
    }
}
