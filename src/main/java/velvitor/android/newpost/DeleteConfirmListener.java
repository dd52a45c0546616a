/*
 * Runs when the user confirms dropping an attachment. It removes the SendingAttachment stored as
 * the chip's tag from the layout's pending list and removes the chip from the attachments row. It
 * then re-checks the send button, so the button turns off when no text or attachment is left.
 */
package velvitor.android.newpost;

import android.content.DialogInterface;
import android.view.View;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final CancelAttachmentListener listener;
    public final View view;

    public DeleteConfirmListener(CancelAttachmentListener cancelAttachmentListener, View view) {
        this.listener = cancelAttachmentListener;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        SendingPost sendingPost = this.listener.layout.attachmentState;
        sendingPost.attachments.remove((SendingPost.SendingAttachment) this.view.getTag());
        NewPostLayout newPostLayout = this.listener.layout;
        newPostLayout.attachmentsLayout.removeView(this.view);
        newPostLayout.updateSendButton();
    }
}
