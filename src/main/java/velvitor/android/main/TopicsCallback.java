/*
 * Activity-bound WeakAsyncTask callback whose errors go to the base handling and whose results are
 * ignored; MainActivity passes it to its reset task.
 */
package velvitor.android.main;

import android.app.Activity;

import app.api.WeakAsyncTask;

public final class TopicsCallback extends WeakAsyncTask.Callback {
    public TopicsCallback(Activity activity) {
        super(activity, false);
    }

    @Override
    public final void onError(WeakAsyncTask task, Exception e) {
        super.onError(task, e);
    }

    @Override
    public final void onSuccess(WeakAsyncTask task, Object result) {
    }
}
