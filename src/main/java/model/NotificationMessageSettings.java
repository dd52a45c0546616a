package model;

/**
 * Which posts the account is notified of: posts, replies and likes in its own topics, posts in
 * all topics, and mentions.
 */
public final class NotificationMessageSettings {
    /**
     * Immutable; a changed setting needs a new instance.
     */
    public final boolean myTopicPost;
    public final boolean myTopicReply;
    public final boolean myTopicLike;
    public final boolean allTopicPost;
    public final boolean mention;

    /**
     * Five booleans in a row: the argument order must match the field order.
     */
    public NotificationMessageSettings(boolean myTopicPost, boolean myTopicReply, boolean myTopicLike,
                                       boolean allTopicPost, boolean mention) {
        this.myTopicPost = myTopicPost;
        this.myTopicReply = myTopicReply;
        this.myTopicLike = myTopicLike;
        this.allTopicPost = allTopicPost;
        this.mention = mention;
    }
}
