package app.chat.model;

/**
 * A post as a push message announces it. receivedAt is when the push arrived (epoch
 * milliseconds); mention is true when the own account is mentioned, dm for a direct message.
 */
public final class PostData {
    /**
     * Unique id of the post; topicId and spaceKey say where the post belongs.
     */
    public long postId;
    public long topicId;
    public String topicName;
    public String spaceKey;
    public int accountId;
    public String accountFullName;
    public String accountImageUrl;
    public String message;
    /**
     * Time the push arrived on the device, which can differ from when the post was written.
     */
    public long receivedAt;
    public boolean mention;
    public boolean dm;
}
