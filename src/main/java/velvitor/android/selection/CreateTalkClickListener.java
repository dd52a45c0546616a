/*
 * Handles the create-talk item. It hides the action sheet rather than dismissing it, then opens
 * the post dialog in talk mode (backlog false) with the topic id held in talkId.
 */
package velvitor.android.selection;

import android.view.View;

public final class CreateTalkClickListener implements View.OnClickListener {
    public final SelectionController selection;
    public final TalkDialogLayout.SelectionListener listener;
    public final long talkId;

    public CreateTalkClickListener(SelectionController selection, long talkId, TalkDialogLayout.SelectionListener listener) {
        this.selection = selection;
        this.talkId = talkId;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        SelectionController selection = this.selection;
        selection.dialog.hide();
        TalkDialogLayout.SelectionListener listener = this.listener;
        SelectionController.showPostDialog(selection, talkId, listener, false);
    }
}
