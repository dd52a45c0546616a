package app.ui;

import android.app.Activity;

import app.api.WeakAsyncTask;
import velvitor.android.post.PostActivity;

/**
 * Once the task succeeds, opens the topic of the post screen.
 */
public final class OpenTopicCallback extends WeakAsyncTask.Callback {
    public final PostActivity postActivity;

    public OpenTopicCallback(PostActivity postActivity, Activity activity) {
        super(activity, false);
        this.postActivity = postActivity;
    }

    @Override
    public final void onSuccess(WeakAsyncTask task, Object result) {
        // The task result is ignored. The topic opens from postActivity, not from the activity
        // handed to the base callback.
        PostActivity.openTopic(postActivity);
    }
}
