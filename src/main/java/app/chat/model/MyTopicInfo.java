package app.chat.model;

import android.util.Pair;

import java.util.List;

/**
 * Where a topic stands among the account's topics: myTopicKind ("pinned", "joined", "grouped",
 * or null when it is not one of them), its group, the group it was in before it was pinned
 * (exTopicGroupId -1 for none), and the space's topic groups as (id, name).
 */
public final class MyTopicInfo {
    public String myTopicKind;
    public int topicGroupId;
    /**
     * -1 when the topic was not in a group before being pinned.
     */
    public int exTopicGroupId;
    public String exTopicGroupName;
    /**
     * Pairs are (id, name) for every topic group in the space.
     */
    public List<Pair<Integer, String>> topicGroups;
}
