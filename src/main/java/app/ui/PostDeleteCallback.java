package app.ui;

import android.app.Activity;

import app.api.WeakAsyncTask;
import velvitor.android.post.PostActivity;

/**
 * After a successful delete, opens the topic, because the post no longer exists.
 */
public final class PostDeleteCallback extends WeakAsyncTask.Callback {
    public final PostActivity activity2;

    public PostDeleteCallback(PostActivity activity2, Activity activity) {
        super(activity, false);
        this.activity2 = activity2;
    }

    @Override
    public final void onSuccess(WeakAsyncTask task, Object itme) {
        PostActivity.openTopic(activity2);
    }
}
