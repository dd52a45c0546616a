package app.chat.model;

/**
 * A topic as stored locally when the topic screen opens: its texts, read position and paging
 * state. dmAccountId is -1 and dmAccountName null unless it is a direct-message topic.
 */
public final class TopicInfoResponse {
    public long topicId;
    public String name;
    public String description;
    public long unreadCount;
    public long readPostId;
    public boolean archived;
    /**
     * oldestPostId and hasOlder hold the paging state. hasOlder says whether more posts exist
     * before oldestPostId.
     */
    public long oldestPostId;
    public boolean hasOlder;
    public String autoSavedMessage;
    public boolean editable;
    /**
     * Read together with dmAccountName. Only a direct-message topic has a value other than -1
     * here.
     */
    public int dmAccountId;
    public String dmAccountName;
    public boolean onboarding;
    public String spaceKey;
}
