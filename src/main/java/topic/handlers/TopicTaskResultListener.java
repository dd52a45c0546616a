/*
 * Runs an API action for the current topic: each accepted action gets a new
 * TopicDataLoader.ActionTask built from the loader's topic id and result listener, started on the
 * shared thread pool.
 */
package topic.handlers;

import android.os.AsyncTask;

import androidx.core.util.Consumer;

import app.api.ApiAction;

import velvitor.android.topic.TopicActivity;
import velvitor.android.topic.TopicDataLoader;

public final class TopicTaskResultListener implements Consumer<ApiAction> {
    public final TopicActivity activity;

    public TopicTaskResultListener(TopicActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void accept(ApiAction apiAction) {
        ApiAction action = apiAction;
        TopicDataLoader loader = this.activity.topicLoader;
        // THREAD_POOL_EXECUTOR lets several actions run in parallel instead of queueing on
        // AsyncTask's default serial executor.
        new TopicDataLoader.ActionTask(loader.topic.topicId, action, loader.resultListener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }
}
