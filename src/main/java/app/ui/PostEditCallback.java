/*
 * Async task callback for a message edit. On progress it runs the button's onEdited action and
 * sets the activity result to OK, and completion does nothing.
 */
package app.ui;

import android.app.Activity;

import app.api.WeakAsyncTask;
import velvitor.android.post.MessageEditListener;

public final class PostEditCallback extends WeakAsyncTask.Callback {
    public final MessageEditListener holder;

    public PostEditCallback(MessageEditListener l, Activity activity) {
        super(activity, false);
        holder = l;
    }

    @Override
    public final void onProgress(WeakAsyncTask task, Object itme) {
        MessageEditListener l = holder;
        l.button.onEdited.run();
        l.button.activity.setResult(Activity.RESULT_OK);
    }

    @Override
    public final void onFinished(WeakAsyncTask task) {

    }
}
