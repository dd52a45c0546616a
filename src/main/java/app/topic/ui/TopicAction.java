package app.topic.ui;

import velvitor.android.R;

/**
 * What the buttons at the bottom of the topic edit screen do to the topic, with the question each
 * asks first.
 */
public enum TopicAction {
    ARCHIVE(R.string.message_confirm_archive_topic),
    UNARCHIVE(R.string.message_confirm_unarchive_topic),
    DELETE(R.string.message_confirm_delete_topic);

    /**
     * A string resource id, shown as the message of the confirm dialog.
     */
    public final int confirmMessage;

    TopicAction(int confirmMessage) {
        this.confirmMessage = confirmMessage;
    }
}
