/*
 * Handles the choice made in a dialog about a queued post: the first item retries sending and any
 * other item deletes it, each run as an action through the topic loader, and the dialog is then
 * dismissed.
 */
package topic.handlers;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import velvitor.android.topic.TopicActivity;
import velvitor.android.topic.TopicDataLoader;

public final class SendingPostDialogListener implements AdapterView.OnItemClickListener {
    public final Dialog dialog;
    public final TopicActivity activity;
    public final Long postId;

    public SendingPostDialogListener(TopicActivity activity, Long postId, AlertDialog dialog) {
        this.activity = activity;
        this.postId = postId;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Index 0 retries and every other index deletes; both loadPosts calls pass false and true
        // first and differ only in the third argument, which is true for the retry.
        boolean retry = i == 0;
        if (retry) {
            TopicDataLoader loader = this.activity.topicLoader;
            loader.loadPosts(false, true, true, new RetrySendingPostAction(this.postId), null);
        } else {
            TopicDataLoader loader = this.activity.topicLoader;
            loader.loadPosts(false, true, false, new DeleteSendingPostAction(this.postId), null);
        }
        this.dialog.dismiss();
    }
}
