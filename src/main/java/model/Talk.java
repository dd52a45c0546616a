package model;

/**
 * A talk's title data: its name, the name of its topic, and the Backlog issue it is tied to (both
 * null when it has none).
 */
public final class Talk {
    public String name;
    public String topicName;
    /**
     * All fields are mutable and start as null.
     */
    public String backlogSpaceUrl;
    public String backlogIssueKey;
}
