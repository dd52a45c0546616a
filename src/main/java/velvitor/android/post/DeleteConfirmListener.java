/*
 * Runs when the user confirms a post deletion. It builds a completion callback, stores it on the
 * button, and starts a background task that deletes the post. On success it runs the button's
 * onDeleted hook, sets the host activity's result to RESULT_OK and finishes the activity.
 */
package velvitor.android.post;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;

import app.api.WeakAsyncTask;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final MoreActionButton button;

    public DeleteConfirmListener(MoreActionButton button) {
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MoreActionButton button = this.button;
        // A new callback is made on every confirm and stored in the button's field, replacing any
        // earlier one.
        button.deleteCallback = new WeakAsyncTask.Callback<Void, Void>(button.activity, false) {
            @Override
            public final void onSuccess(WeakAsyncTask task, Void v) {
                button.onDeleted.run();
                button.activity.setResult(Activity.RESULT_OK);
                button.activity.finish();
            }
        };
        new MoreActionButton.DeletePostTask(button.topicId, button.postId, button.deleteCallback)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
