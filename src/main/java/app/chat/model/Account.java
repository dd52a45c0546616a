package app.chat.model;

/**
 * An account as lists and forms hold it: name is the handle, fullName the display name. isBot
 * and isFriend are filled only where the source row has them.
 */
public final class Account {
    public int id;
    public String name;
    public String fullName;
    public String imageUrl;
    public boolean isBot;
    /**
     * Stays false where unfilled, so false does not prove the account is not a friend.
     */
    public boolean isFriend;
}
