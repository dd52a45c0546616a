/*
 * Forwards list events from the around-a-post timeline to AroundPostActivity, reading and writing
 * the activity's fields directly. runAction shows the top progress bar and runs the action on the
 * thread pool, passing the topic, the post and the first and last post ids of the current window.
 * The two paging callbacks start a load only when none is already running.
 */
package velvitor.android.topic;

import android.os.AsyncTask;
import android.view.View;

import app.api.ApiAction;

import topic.handlers.AroundPostCallback;

public final class AroundPostCallbacks implements TopicListListener.TopicListCallback {
  private final AroundPostActivity owner;

  public AroundPostCallbacks(AroundPostActivity owner) {
    this.owner = owner;
  }

  @Override
  public final void runAction(ApiAction action) {
    AroundPostActivity activity = owner;
    activity.topProgress.setVisibility(View.VISIBLE);
    // The sync listener is created on the first action and reused by every later one.
    if (activity.syncListener == null) {
      activity.syncListener = new AroundPostCallback(activity, activity);
    }
    new AroundPostActivity.SyncAroundTask(activity.topicId, activity.postId, activity.firstPostId, activity.lastPostId,
            action, activity.syncListener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public final void onReachBottom() {
    AroundPostActivity activity = owner;
    if (!activity.loading && activity.hasPrev) {
      AroundPostActivity.loadPosts(activity, true);
    }
  }

  @Override
  public final void onItemRead(long postId) {
  }

  @Override
  public final void loadOlderPosts() {
    AroundPostActivity activity = owner;
    if (!activity.loading && activity.hasNext) {
      AroundPostActivity.loadPosts(activity, false);
    }
  }

  @Override
  public final void showPostActions(long postId) {
  }
}
