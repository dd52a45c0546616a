/*
 * Closes the action sheet and opens a TalkPickerDialog listing the topic's talks. Picking a row
 * disables the post button and posts the selected ids to that talk in a PostToTalkTask, whose
 * result goes to the controller's shared AddToTalkCallback.
 */
package velvitor.android.selection;

import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentManager;

public final class AddToTalkClickListener implements View.OnClickListener {
    public final SelectionController selection;
    public final TalkDialogLayout.SelectionListener listener;
    /**
     * Holds the topic id that SelectionController passes in. It seeds the picker's topicId and
     * fills PostToTalkTask's topic slot.
     */
    public final long talkId;

    public AddToTalkClickListener(SelectionController selection, long talkId, TalkDialogLayout.SelectionListener listener) {
        this.selection = selection;
        this.talkId = talkId;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        SelectionController selection = this.selection;
        selection.dialog.dismiss();

        FragmentManager manager = selection.activity.getSupportFragmentManager();

        SelectionController.TalkPickerDialog picker = new SelectionController.TalkPickerDialog();
        final TalkDialogLayout.SelectionListener listener = this.listener;
        AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                picker.dismiss();
                selection.postButton.setEnabled(false);
                long talkId = AddToTalkClickListener.this.talkId;

                SelectionController selection = AddToTalkClickListener.this.selection;
                // The callback is created once per controller, so it keeps the listener given on
                // the first pick.
                if (selection.addToTalkCallback == null) {
                    selection.addToTalkCallback = new AddToTalkCallback(selection, selection.activity, listener);
                }
                // The clicked row's id is used as the talk id. The post button stays disabled
                // until the callback's onFinished re-enables it.
                new SelectionController.PostToTalkTask(talkId, id, selection.selectedIds, selection.addToTalkCallback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        };
        picker.topicId = talkId;
        picker.itemClickListener = itemListener;
        picker.show(manager, "dialog");
    }
}
