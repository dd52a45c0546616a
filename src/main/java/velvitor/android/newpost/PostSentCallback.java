package velvitor.android.newpost;

import androidx.appcompat.app.AppCompatActivity;

import app.api.WeakAsyncTask;

/**
 * 投稿通知後のコールバック
 */
public final class PostSentCallback extends WeakAsyncTask.Callback {
    public final NewPostLayout layout;

    public PostSentCallback(NewPostLayout layout, AppCompatActivity activity) {
        super(activity, false);
        this.layout = layout;
    }

    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
        // The task result is the id of the direct message topic as a Long; any other type fails
        // this cast.
        long topicId = (Long) result;
        layout.callback.onPosted(topicId);
        // The box is cleared only on success, so a failed post keeps its text.
        layout.messageText.getText().clear();
        layout.messageText.setEnabled(true);
    }

    @Override
    public void onError(WeakAsyncTask task, Exception e) {
        super.onError(task, e);
        // Turns the box and the button back on so the kept text can be sent again.
        layout.messageText.setEnabled(true);
        layout.updateSendButton();
    }
}
