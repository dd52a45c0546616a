/*
 * Handles the outcome of adding selected posts to an existing talk. A 400 API error shows a
 * specific snackbar, and other errors go to the base handling. Success shows a confirmation and
 * calls the listener with null, and every finish re-enables the post button that
 * AddToTalkClickListener disabled.
 */
package velvitor.android.selection;

import androidx.appcompat.app.AppCompatActivity;

import app.api.WeakAsyncTask;

import velvitor.android.R;
import velvitor.android.common.VelvitorApiException;

public final class AddToTalkCallback extends WeakAsyncTask.Callback {
    public final SelectionController selection;
    public final TalkDialogLayout.SelectionListener listener;

    public AddToTalkCallback(SelectionController selection, AppCompatActivity activity, TalkDialogLayout.SelectionListener listener) {
        super(activity, false);
        this.selection = selection;
        this.listener = listener;
    }

    @Override
    public final void onError(WeakAsyncTask task, Exception e) {
        // Only a VelvitorApiException with code 400 gets the "unable to add" message; other codes
        // and other exception types fall through to super.
        if (e instanceof VelvitorApiException && ((VelvitorApiException) e).code == 400) {
            SelectionController.showSnackbar(selection, R.string.message_unabled_add_to_talk);
        } else {
            super.onError(task, e);
        }
    }

    @Override
    public final void onFinished(WeakAsyncTask task) {
        selection.postButton.setEnabled(true);
    }

    @Override
    public final void onSuccess(WeakAsyncTask task, Object result) {
        SelectionController.showSnackbar(selection, R.string.message_added_to_talk);
        listener.onSelected(null);
    }
}
