package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for the main screen: spaces and notification status, my topics, topic
 * lists, topic groups, pins, plans, Backlog projects.
 *
 * <p>My topics of a space are kept in the space's "myTopics": {pinned: [topic ids], joined: [topic
 * ids], groups: [{id, name, sortType?, isMuted?, topics: [topic ids]}], exGroups: {topic id: group
 * id}} (the group a pinned topic came from). A topic is in at most one of them. My read position
 * is StubServer.bookmarks; a topic's unread count is the number of other members' posts after it.
 *
 * <p>Plans answer the free plan (unpaid) unless a test sets the space paid with {@link #setPaid}.
 */
public final class MainRoutes {
    static final String FREE = "velvitor.free";

    MainRoutes(StubServer s) {
        s.route("GET", "/api/v7/notifications/status", true, r -> {
            int me = s.accessTokens.get(r.bearer);
            JSONArray statuses = new JSONArray();
            for (JSONObject space : s.spaces.values()) {
                if (isMember(space, me)) {
                    statuses.put(status(s, space, me));
                }
            }
            return new JSONObject().put("statuses", statuses)
                .put("notificationSettings", SettingsRoutes.deviceSettings(s).getJSONObject("notification"));
        });
        s.route("GET", "/api/v1/spaces/([^/]+)/myTopics(/all)?", true, r -> {
            JSONObject space = s.spaces.get(r.group(1));
            if (space == null) {
                return notFound();
            }
            int me = s.accessTokens.get(r.bearer);
            JSONObject my = myTopics(space);
            JSONArray pinned = new JSONArray();
            JSONObject exGroups = my.getJSONObject("exGroups");
            for (long id : ids(my.getJSONArray("pinned"))) {
                JSONObject item = item(s, s.topics.get(id), me);
                pinned.put(exGroups.has(String.valueOf(id)) ? item.put("exTopicGroupId", exGroups.getLong(String.valueOf(id))) : item);
            }
            JSONArray groups = new JSONArray();
            JSONArray g = my.getJSONArray("groups");
            for (int i = 0; i < g.length(); i++) {
                JSONObject group = g.getJSONObject(i);
                groups.put(new JSONObject()
                    .put("myTopicGroup", new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name"))
                        .put("sortType", group.optString("sortType", "recent")).put("isMuted", group.optBoolean("isMuted")))
                    .put("myTopics", items(s, ids(group.getJSONArray("topics")), me)));
            }
            JSONObject answer = new JSONObject().put("pinnedTopics", pinned)
                .put("joinedTopics", items(s, ids(my.getJSONArray("joined")), me)).put("myTopicGroups", groups);
            if (r.match.group(2) != null) {
                List<Long> mine = mine(my);
                List<Long> others = new ArrayList<>();
                for (JSONObject topic : s.topics.values()) {
                    if (inList(topic, space, false) && !mine.contains(topic.getLong("id"))) {
                        others.add(topic.getLong("id"));
                    }
                }
                answer.put("otherTopics", items(s, others, me));
            }
            return answer;
        });
        s.route("GET", "/api/v3/topics", true, r -> {
            JSONObject space = s.spaces.get(r.query.get("spaceKey"));
            if (space == null) {
                return notFound();
            }
            String archived = r.query.get("isArchived");
            List<Long> found = new ArrayList<>();
            for (JSONObject topic : s.topics.values()) {
                if (archived == null ? inList(topic, space, null) : inList(topic, space, Boolean.parseBoolean(archived))) {
                    found.add(topic.getLong("id"));
                }
            }
            return new JSONObject().put("topics", items(s, found, s.accessTokens.get(r.bearer)));
        });
        s.route("POST", "/api/v1/spaces/([^/]+)/myTopics/pin", true, r -> {
            JSONObject my = myTopicsOf(s, r.group(1));
            long topicId = Long.parseLong(r.form().getOrDefault("topicId", "0"));
            if (my == null || !s.topics.containsKey(topicId)) {
                return notFound();
            }
            JSONObject group = groupOf(my, topicId);
            take(my, topicId);
            if (group != null) {
                my.getJSONObject("exGroups").put(String.valueOf(topicId), group.getLong("id"));
            }
            my.getJSONArray("pinned").put(topicId);
            return new JSONObject();
        });
        s.route("POST", "/api/v1/spaces/([^/]+)/myTopics/myTopicGroups/(\\d+)/topics/(\\d+)/add", true, r -> {
            JSONObject my = myTopicsOf(s, r.group(1));
            long topicId = Long.parseLong(r.group(3));
            JSONObject group = my == null ? null : group(my, Long.parseLong(r.group(2)));
            if (group == null || !s.topics.containsKey(topicId)) {
                return notFound();
            }
            take(my, topicId);
            group.getJSONArray("topics").put(topicId);
            return new JSONObject();
        });
        s.route("DELETE", "/api/v1/spaces/([^/]+)/myTopics/topics/(\\d+)", true, r -> {
            JSONObject my = myTopicsOf(s, r.group(1));
            if (my == null) {
                return notFound();
            }
            take(my, Long.parseLong(r.group(2)));
            return new JSONObject();
        });
        s.route("POST", "/api/v2/spaces/([^/]+)/myTopicGroups", true, r -> {
            JSONObject my = myTopicsOf(s, r.group(1));
            Map<String, String> form = r.form();
            String name = form.getOrDefault("name", "").trim();
            if (my == null) {
                return notFound();
            }
            if (name.isEmpty()) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "Enter a group name."));
            }
            JSONObject group = new JSONObject().put("id", s.nextId()).put("name", name).put("sortType", "recent")
                .put("isMuted", false).put("topics", new JSONArray());
            for (int i = 0; form.containsKey("topicIds[" + i + "]"); i++) {
                long topicId = Long.parseLong(form.get("topicIds[" + i + "]"));
                take(my, topicId);
                group.getJSONArray("topics").put(topicId);
            }
            // A new group comes first, where the app shows it until the reload.
            JSONArray groups = new JSONArray().put(group);
            for (int i = 0; i < my.getJSONArray("groups").length(); i++) {
                groups.put(my.getJSONArray("groups").get(i));
            }
            my.put("groups", groups);
            return new JSONObject().put("myTopicGroup", new JSONObject().put("id", group.getLong("id"))
                .put("name", name).put("sortType", "recent").put("isMuted", false));
        });
        s.route("GET", "/api/v1/backlog/projects", true, r -> {
            JSONArray spaces = s.seed.optJSONArray("backlog");
            return new JSONObject().put("spaces", spaces == null ? new JSONArray() : spaces);
        });
    }

    /** A test's own call: the space's plan is a paid one ending at endDate (RFC 3339) until the server is reset. */
    public static void setPaid(StubServer s, String spaceKey, String endDate) {
        s.data.put("paidPlan/" + spaceKey, endDate);
    }

    private static JSONObject status(StubServer s, JSONObject space, int me) throws JSONException {
        String key = space.getString("key");
        JSONObject seedPlan = space.getJSONObject("plan");
        Object paidUntil = s.data.get("paidPlan/" + key);
        JSONObject plan = new JSONObject()
            .put("plan", new JSONObject().put("planKey", paidUntil != null ? "velvitor.standard" : FREE)
                .put("planName", paidUntil != null ? "Standard" : "Free").put("userLimit", seedPlan.getInt("userLimit")))
            .put("endDate", paidUntil != null ? paidUntil : seedPlan.getString("endDate"))
            .put("enabled", true).put("numberOfUsers", space.getJSONArray("members").length())
            .put("numberOfAllowedAddresses", 0).put("totalAttachmentSize", 0).put("trial", JSONObject.NULL);
        List<Long> mine = mine(myTopics(space));
        int unreadMine = 0;
        int unreadOther = 0;
        int unreadDm = 0;
        int mentions = 0;
        for (JSONObject topic : s.topics.values()) {
            if (!key.equals(topic.getString("spaceKey")) || !isMember(topic, me)) {
                continue;
            }
            long mark = s.bookmarks.getOrDefault(topic.getLong("id"), 0L);
            int unread = unread(s, topic.getLong("id"), me);
            if (unread > 0) {
                if (topic.has("dm")) {
                    unreadDm++;
                } else if (mine.contains(topic.getLong("id"))) {
                    unreadMine++;
                } else if (!topic.optBoolean("isArchived")) {
                    unreadOther++;
                }
            }
            for (JSONObject post : s.posts.values()) {
                if (post.getLong("topicId") == topic.getLong("id") && post.getLong("id") > mark
                    && post.getString("message").contains("@" + s.accountsById.get(me).getString("name"))) {
                    mentions++;
                }
            }
        }
        Object readLike = s.data.get("readLikeId/" + key);
        long readLikeId = readLike instanceof Number ? ((Number) readLike).longValue() : 0;
        boolean likeUnread = false;
        for (JSONObject like : s.likes.values()) {
            JSONObject post = s.posts.get(like.getLong("postId"));
            JSONObject topic = post == null ? null : s.topics.get(post.getLong("topicId"));
            likeUnread |= topic != null && key.equals(topic.getString("spaceKey")) && post.getInt("accountId") == me
                && like.getInt("accountId") != me && like.getLong("id") > readLikeId;
        }
        return new JSONObject()
            .put("space", new JSONObject()
                .put("space", new JSONObject().put("key", key).put("name", space.getString("name")).put("imageUrl", space.getString("imageUrl")))
                .put("myRole", space.getString("myRole")).put("myPlan", plan))
            .put("receive", new JSONObject().put("receive", new JSONObject().put("hasUnread", likeUnread)
                .put("readLikeId", readLike instanceof Number ? readLike : JSONObject.NULL)))
            .put("counts", new JSONObject().put("unreadMyTopic", unreadMine).put("unreadOther", unreadOther).put("unreadDm", unreadDm))
            .put("notificationCount", new JSONObject().put("count", mentions))
            .put("userStatus", StatusRoutes.userStatus(s, key, me));
    }

    /**
     * The topic's place in my topics as the topic answers carry it, {kind: pinned|joined|grouped,
     * topicGroupId, exTopicGroupId}, or JSONObject.NULL when it is none of my topics.
     */
    static Object myTopic(StubServer s, JSONObject topic) throws JSONException {
        long id = topic.getLong("id");
        JSONObject my = myTopics(s.spaces.get(topic.getString("spaceKey")));
        JSONObject group = groupOf(my, id);
        JSONObject exGroups = my.getJSONObject("exGroups");
        String kind = ids(my.getJSONArray("pinned")).contains(id) ? "pinned"
            : ids(my.getJSONArray("joined")).contains(id) ? "joined" : group != null ? "grouped" : null;
        return kind == null ? JSONObject.NULL : new JSONObject().put("kind", kind)
            .put("topicGroupId", group != null ? group.get("id") : JSONObject.NULL)
            .put("exTopicGroupId", exGroups.has(String.valueOf(id)) ? exGroups.get(String.valueOf(id)) : JSONObject.NULL);
    }

    /** Other members' posts after my read position. */
    static int unread(StubServer s, long topicId, int me) throws JSONException {
        long mark = s.bookmarks.getOrDefault(topicId, 0L);
        int unread = 0;
        for (JSONObject post : s.posts.values()) {
            if (post.getLong("topicId") == topicId && post.getLong("id") > mark && post.getInt("accountId") != me) {
                unread++;
            }
        }
        return unread;
    }

    /** A list item as the topic lists carry it: {topic, unreadCount, bookmark}. */
    static JSONObject item(StubServer s, JSONObject topic, int me) throws JSONException {
        long id = topic.getLong("id");
        String lastUpdatedAt = topic.optString("lastUpdatedAt", "2024-01-01T00:00:00Z");
        for (JSONObject post : s.posts.values()) {
            if (post.getLong("topicId") == id && post.getString("createdAt").compareTo(lastUpdatedAt) > 0) {
                lastUpdatedAt = post.getString("createdAt");
            }
        }
        boolean member = isMember(topic, me);
        Long mark = s.bookmarks.get(id);
        return new JSONObject()
            .put("topic", new JSONObject().put("id", id).put("name", topic.getString("name"))
                .put("description", topic.optString("description", "")).put("lastUpdatedAt", lastUpdatedAt)
                .put("isArchived", topic.optBoolean("isArchived")))
            .put("unreadCount", member ? unread(s, id, me) : 0)
            .put("bookmark", member && mark != null ? new JSONObject().put("postId", mark) : JSONObject.NULL);
    }

    private static JSONArray items(StubServer s, List<Long> ids, int me) throws JSONException {
        JSONArray out = new JSONArray();
        for (long id : ids) {
            if (s.topics.containsKey(id)) {
                out.put(item(s, s.topics.get(id), me));
            }
        }
        return out;
    }

    /** A topic of the space's lists: not a DM, and archived as asked (null: either). */
    private static boolean inList(JSONObject topic, JSONObject space, Boolean archived) throws JSONException {
        return topic.getString("spaceKey").equals(space.getString("key")) && !topic.has("dm")
            && (archived == null || topic.optBoolean("isArchived") == archived);
    }

    private static boolean isMember(JSONObject o, int accountId) throws JSONException {
        JSONArray members = o.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getInt(i) == accountId) {
                return true;
            }
        }
        return false;
    }

    /** The space's my-topics state, its missing lists added. */
    static JSONObject myTopics(JSONObject space) throws JSONException {
        if (!space.has("myTopics")) {
            space.put("myTopics", new JSONObject());
        }
        JSONObject my = space.getJSONObject("myTopics");
        for (String list : new String[]{"pinned", "joined", "groups"}) {
            if (!my.has(list)) {
                my.put(list, new JSONArray());
            }
        }
        if (!my.has("exGroups")) {
            my.put("exGroups", new JSONObject());
        }
        return my;
    }

    private static JSONObject myTopicsOf(StubServer s, String spaceKey) throws JSONException {
        JSONObject space = s.spaces.get(spaceKey);
        return space == null ? null : myTopics(space);
    }

    /** Every topic of my topics, pinned, joined or grouped. */
    private static List<Long> mine(JSONObject my) throws JSONException {
        List<Long> ids = new ArrayList<>(ids(my.getJSONArray("pinned")));
        ids.addAll(ids(my.getJSONArray("joined")));
        JSONArray groups = my.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            ids.addAll(ids(groups.getJSONObject(i).getJSONArray("topics")));
        }
        return ids;
    }

    private static JSONObject group(JSONObject my, long groupId) throws JSONException {
        JSONArray groups = my.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (groups.getJSONObject(i).getLong("id") == groupId) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject groupOf(JSONObject my, long topicId) throws JSONException {
        JSONArray groups = my.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            if (ids(groups.getJSONObject(i).getJSONArray("topics")).contains(topicId)) {
                return groups.getJSONObject(i);
            }
        }
        return null;
    }

    /** Takes the topic out of every list of my topics. */
    private static void take(JSONObject my, long topicId) throws JSONException {
        remove(my.getJSONArray("pinned"), topicId);
        remove(my.getJSONArray("joined"), topicId);
        my.getJSONObject("exGroups").remove(String.valueOf(topicId));
        JSONArray groups = my.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            remove(groups.getJSONObject(i).getJSONArray("topics"), topicId);
        }
    }

    private static void remove(JSONArray ids, long id) throws JSONException {
        for (int i = ids.length() - 1; i >= 0; i--) {
            if (ids.getLong(i) == id) {
                ids.remove(i);
            }
        }
    }

    private static List<Long> ids(JSONArray array) throws JSONException {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static StubServer.Resp notFound() {
        return new StubServer.Resp(404, StubServer.error("not_found", "No such space, group or topic."));
    }
}
