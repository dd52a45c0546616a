package model;

import java.util.ArrayList;

import app.chat.model.Topic;

/**
 * A row of topic_groups with the topics filed under it, as the main list shows it.
 */
public final class TopicGroup {
    public int id;
    public String name;
    public boolean isMuted;
    public boolean isOpened;
    public boolean hasUnread;
    /**
     * Starts as an empty list, so topics can be added without a null check.
     */
    public ArrayList<Topic> topics = new ArrayList<>();
}
