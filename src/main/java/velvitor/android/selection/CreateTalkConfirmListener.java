/*
 * Runs when OK is pressed in the post dialog. It chooses between creating a talk and sharing one
 * post to Backlog, based on the dialog's mode flag, the number of selected posts and the switch.
 */
package velvitor.android.selection;

import android.content.DialogInterface;
import android.widget.Switch;

import app.api.VelvitorApi;

import java.util.HashSet;
import java.util.Set;

public final class CreateTalkConfirmListener implements DialogInterface.OnClickListener {
    public final TalkDialogLayout layout;
    public final Set<Long> selectedIds;
    public final Switch backlogSwitch;
    public final long topicId;

    public CreateTalkConfirmListener(TalkDialogLayout layout, HashSet<Long> selectedIds, Switch backlogSwitch, long topicId) {
        this.layout = layout;
        this.selectedIds = selectedIds;
        this.backlogSwitch = backlogSwitch;
        this.topicId = topicId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        TalkDialogLayout layout = this.layout;
        boolean backlog = layout.createTalk;
        long topicId = this.topicId;
        Set<Long> ids = this.selectedIds;

        // In talk mode a talk is always created. In backlog mode only one selected post with the
        // switch off goes to Backlog directly; for example, three posts, or the switch on, create
        // a new talk instead.
        if (!backlog) {
            layout.confirmButton.setEnabled(false);
            TalkDialogLayout.createTalk(layout, topicId, layout.subjectInput.getText().toString(), ids);
        } else {
            if (ids.size() <= 1 && !backlogSwitch.isChecked()) {
                long postId = ids.iterator().next();
                // The single post is wrapped as a TalkPostTarget; its URL becomes the shared text
                // body and the subject becomes the share subject.
                TalkDialogLayout.postToBacklog(this.layout, this.topicId, false, new PostTarget.TalkPostTarget(postId), layout.subjectInput.getText().toString(), VelvitorApi.postUrl(topicId, postId));
            } else {
                layout.confirmButton.setEnabled(false);
                // Same path as talk mode: OK is disabled and the talk is created from the subject
                // and every selected id.
                TalkDialogLayout.createTalk(layout, topicId, layout.subjectInput.getText().toString(), ids);
            }
        }
    }
}
