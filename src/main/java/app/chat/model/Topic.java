package app.chat.model;

/**
 * A topic row of the main list: its id, name and unread post count.
 */
public final class Topic {
    public long id;
    public String name;
    /**
     * Number of unread posts in the topic; zero when all are read.
     */
    public long unreadCount;
}
