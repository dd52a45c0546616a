/*
 * Handles the end of a topic save for EditTopicActivity. On failure it clears the loading state,
 * shows a user-limit message for API code 402 and leaves other errors to the base callback. On
 * success it returns the topic name to the caller and closes the screen.
 */
package velvitor.android.edittopic;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.api.WeakAsyncTask;


import velvitor.android.R;
import velvitor.android.common.VelvitorApiException;

public final class TopicSaveCallback extends WeakAsyncTask.Callback {
    public final EditTopicActivity activity;

    public TopicSaveCallback(EditTopicActivity activity, Activity hostActivity) {
        super(hostActivity, false);
        this.activity = activity;
    }

    @Override
    public void onError(WeakAsyncTask task, Exception ex) {
        this.activity.setLoading(false);
        // Only a VelvitorApiException with code 402 gets this message.
        if (ex instanceof VelvitorApiException && ((VelvitorApiException) ex).code == 402) {
            Toast.makeText(this.activity, this.activity.getString(R.string.message_exceeds_user_limit), Toast.LENGTH_LONG).show();
        } else {
            super.onError(task, ex);
        }
    }

    @Override
    public void onSuccess(WeakAsyncTask task, Object result) {
        Bundle bundle = new Bundle();
        // The finished task is a TopicSaveTask; its topicName goes back under "name".
        bundle.putString("name", ((EditTopicActivity.TopicSaveTask) task).topicName);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
    }
}
