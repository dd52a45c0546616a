/*
 * Closes the action sheet. If no Backlog share intent can be built, it offers the Backlog app;
 * otherwise it opens the post dialog in backlog mode for the topic id held in talkId.
 */
package velvitor.android.selection;

import android.view.View;

import backlog.BacklogIntents;

public final class PostToBacklogClickListener implements View.OnClickListener {
    public final SelectionController selection;
    public final TalkDialogLayout.SelectionListener listener;
    public final long talkId;

    public PostToBacklogClickListener(SelectionController selection, long talkId, TalkDialogLayout.SelectionListener listener) {
        this.selection = selection;
        this.talkId = talkId;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        SelectionController selection = this.selection;
        selection.dialog.dismiss();

        // The intent built here only serves as a check and is discarded; postToBacklog builds its
        // own.
        if (BacklogIntents.createShareIntent(selection.activity) == null) {
            BacklogIntents.showGetBacklogAppDialog(selection.activity);
        } else {
            TalkDialogLayout.SelectionListener listener = this.listener;
            SelectionController.showPostDialog(selection, talkId, listener, true);
        }
    }
}
