package app.chat.model;

/**
 * The topic the topic screen shows. A direct message opened by account name has topicId -1
 * until the first load; accountName is the partner's name and dmAccountId the partner's id,
 * -1 for a topic that is not a direct message. myTopicGroup is true while the topic is one of
 * the account's topics.
 */
public final class TopicHeader {
    /**
     * -1 marks a direct message not loaded yet, so a check for an unknown topic compares against
     * -1.
     */
    public long topicId = -1;
    public String name;
    public String accountName;
    public int dmAccountId = -1;
    public String spaceKey;
    public boolean archived;
    public boolean myTopicGroup;
}
