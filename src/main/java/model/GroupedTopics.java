package model;

import java.util.ArrayList;

/**
 * The grouped main list: pinned Topic rows first (pinnedCount of them), then TopicGroup entries,
 * with null for the separator row.
 */
public final class GroupedTopics {
    public final int pinnedCount;
    /**
     * Entries must be told apart by type or null; indexes below pinnedCount are Topic rows.
     */
    public final ArrayList<Object> list;

    public GroupedTopics(int pinnedCount, ArrayList<Object> list) {
        this.pinnedCount = pinnedCount;
        this.list = list;
    }
}
