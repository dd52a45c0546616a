package app.chat.model;

import android.text.SpannableStringBuilder;

/**
 * A stored post with its author and topic, as the post screen shows it. dmAccountId is the direct
 * message partner's id, or -1 for a topic that is not a direct message. readOnly is true in an
 * archived topic. title and text are the post's contents.
 */
public final class Post {
    public long id;
    public long topicId;
    public String topicName;
    /**
     * -1 marks a topic that is not a direct message. Any other value is the partner's account id.
     */
    public int dmAccountId;
    public long createdAt;
    public long updatedAt;
    public int accountId;
    public String accountName;
    public String fullName;
    public String imageUrl;
    public String autoSavedReplyMessage;
    public boolean isMine;
    /**
     * Separate from isMine: being the author does not by itself make a post editable.
     */
    public boolean isEditable;
    public boolean readOnly;
    /**
     * Spannable so that formatting spans travel with the text.
     */
    public SpannableStringBuilder title;
    public SpannableStringBuilder text;
}
