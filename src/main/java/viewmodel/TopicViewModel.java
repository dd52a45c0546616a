package viewmodel;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.api.VelvitorApi;
import app.main.AppUtils;

import callback.ResultCallback;

import velvitor.android.R;
import velvitor.android.VelvitorApp;

/**
 * Marks a topic unread from a chosen post on, for the topic and post screens. The result reaches
 * the screen only through callback, on the main thread.
 */
public final class TopicViewModel extends ViewModel {
    /** Lets screens obtain this view model through ViewModelProvider. */
    public static final ViewModelProvider.Factory FACTORY = new ViewModelProvider.NewInstanceFactory();

    /** Receives the topic's new read position (the last read post id). */
    public ResultCallback<Long> callback;

    /**
     * Moves the topic's bookmark to just before postId, on the server and then in the local
     * topics row, so postId and every later post count as unread. Failures show a toast and leave
     * the bookmark as it was.
     */
    public void markUnreadFrom(final long topicId, final long postId) {
        // Bookmarks are compared by id, so the id just below the post is read and the post is not.
        final long readPostId = postId - 1;
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    VelvitorApi.saveBookmark(topicId, readPostId);
                    VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL(
                            "update topics set read_post_id = ?, unread_count = (select count(*) from posts"
                                    + " where topic_id = ? and _id > ?) where _id = ?",
                            new Object[]{readPostId, topicId, readPostId, topicId});
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showToast(AppUtils.getStringRes(AppUtils.isNetworkError(e)
                                    ? R.string.error_network : R.string.error_other));
                        }
                    });
                    return;
                }
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.accept(readPostId);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onCleared() {
        // The screen that set the callback is gone for good.
        callback = null;
    }
}
