package app.chat.model;

/**
 * A topic as the edit screen loads it: its name, its space and whether it is archived.
 */
public final class TopicInfo {
    public String name;
    /**
     * The whole MySpace is carried here, not just the space key.
     */
    public MySpace space;
    public boolean archived;
}
