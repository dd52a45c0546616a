package app.chat.model;

/**
 * A row of the drawer's space list: the space, whether its list shows all topics (list_mode
 * "all"), which kinds of unread items it has, and the account's user status there (a null
 * userStatusClearAt means the status does not expire).
 */
public final class Space {
    public String key;
    public String name;
    public String imageUrl;
    public String planKey;
    public boolean isAll;
    public boolean showSuspensionPage;
    public boolean hasUnreadTopics;
    public boolean hasUnreadMyTopics;
    public boolean hasDirectMessage;
    public boolean hasMention;
    /**
     * Boxed so that null can mean the status never expires. Unboxing a null into a long throws.
     */
    public Long userStatusClearAt;
    public boolean userStatusNotificationDisabled;
}
