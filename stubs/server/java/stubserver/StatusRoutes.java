package stubserver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for user statuses, and the push data of another member's post.
 *
 * <p>A user status belongs to one account in one space: {id, accountId, spaceId, emoji, message,
 * clearAt, isNotificationDisabled, createdAt, updatedAt}, with message and clearAt null when not
 * given. It is gone once its clearAt has passed. The answers of other routes that carry an
 * account's status (profile, members, notification status) read it with {@link #userStatus}.
 *
 * <p>Pushes: {@link #receivePost} is another member posting; it answers the data payload the
 * push service hands the signed-in user's devices for that post.
 */
public final class StatusRoutes {
    /** The emoji the app sends when the user typed none. */
    static final String PLAIN_EMOJI = ":speech_balloon:";

    StatusRoutes(StubServer s) {
        s.route("POST", "/api/v1/spaces/([^/]+)/userStatuses", true, r -> {
            JSONObject space = mySpace(s, r.group(1), s.accessTokens.get(r.bearer));
            if (space == null) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such space."));
            }
            JSONObject body = r.json();
            String emoji = body.optString("emoji", "");
            String message = body.isNull("message") ? "" : body.optString("message", "").trim();
            // A status says something: a message, or an emoji the user chose.
            if (emoji.isEmpty() || message.isEmpty() && PLAIN_EMOJI.equals(emoji)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "Enter a status message or choose an emoji."));
            }
            Object clearAt = JSONObject.NULL;
            if (!body.isNull("clearAt")) {
                Instant at = Instant.parse(body.getString("clearAt"));
                if (!at.isAfter(Instant.now())) {
                    return new StubServer.Resp(400, StubServer.error("invalid_request", "The clear time has passed."));
                }
                clearAt = at.toString();
            }
            int accountId = s.accessTokens.get(r.bearer);
            Object current = userStatus(s, space.getString("key"), accountId);
            JSONObject old = current instanceof JSONObject ? (JSONObject) current : null;
            String now = StubServer.now();
            JSONObject status = new JSONObject()
                .put("id", old != null ? old.getLong("id") : s.nextId())
                .put("accountId", accountId)
                .put("spaceId", spaceId(s, space.getString("key")))
                .put("emoji", emoji)
                .put("message", message.isEmpty() ? JSONObject.NULL : message)
                .put("clearAt", clearAt)
                .put("isNotificationDisabled", body.optBoolean("isNotificationDisabled", false))
                .put("createdAt", old != null ? old.getString("createdAt") : now)
                .put("updatedAt", now);
            statuses(s).put(space.getString("key") + "/" + accountId, status);
            return new JSONObject().put("userStatus", status);
        });
        s.route("DELETE", "/api/v1/spaces/([^/]+)/userStatuses", true, r -> {
            int accountId = s.accessTokens.get(r.bearer);
            JSONObject space = mySpace(s, r.group(1), accountId);
            if (space == null) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such space."));
            }
            statuses(s).remove(space.getString("key") + "/" + accountId);
            return new JSONObject();
        });
    }

    /** The account's status in the space, or JSONObject.NULL (also once its clear time has passed). */
    public static Object userStatus(StubServer s, String spaceKey, int accountId) {
        Map<String, JSONObject> all = statuses(s);
        JSONObject status = all.get(spaceKey + "/" + accountId);
        if (status == null) {
            return JSONObject.NULL;
        }
        if (!status.isNull("clearAt") && !Instant.parse(status.optString("clearAt")).isAfter(Instant.now())) {
            all.remove(spaceKey + "/" + accountId);
            return JSONObject.NULL;
        }
        return status;
    }

    /**
     * Another member posts into a topic: the post is stored as the topic routes store a sent one,
     * and the answer is the data payload of the push the server sends my devices for it.
     */
    public static Map<String, String> receivePost(StubServer s, int accountId, long topicId, String message) throws JSONException {
        JSONObject topic = s.topics.get(topicId);
        JSONObject post = TopicRoutes.addPost(s, topic, accountId, message, null, null);
        JSONObject account = s.accountsById.get(accountId);
        List<String> mentions = new ArrayList<>();
        Matcher m = Pattern.compile("@([A-Za-z0-9_.-]+)").matcher(message);
        while (m.find()) {
            for (JSONObject a : s.accountsById.values()) {
                if (a.getString("name").equals(m.group(1)) && !mentions.contains(a.getString("id"))) {
                    mentions.add(a.getString("id"));
                }
            }
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "post");
        data.put("spaceKey", topic.getString("spaceKey"));
        if (!mentions.isEmpty()) {
            data.put("mentions", String.join(",", mentions));
        }
        data.put("isDM", String.valueOf(topic.has("dm")));
        data.put("topicId", String.valueOf(topicId));
        data.put("topicName", topic.getString("name"));
        data.put("accountId", String.valueOf(accountId));
        data.put("accountFullName", account.getString("fullName"));
        data.put("accountImageUrl", account.getString("imageUrl"));
        data.put("postId", post.getString("id"));
        data.put("message", message);
        return data;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> statuses(StubServer s) {
        return (Map<String, JSONObject>) s.data.computeIfAbsent("userStatuses", k -> new HashMap<String, JSONObject>());
    }

    /** The space by key when the account is one of its members, else null. */
    private static JSONObject mySpace(StubServer s, String key, int accountId) throws JSONException {
        JSONObject space = s.spaces.get(key);
        if (space == null) {
            return null;
        }
        JSONArray members = space.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getInt(i) == accountId) {
                return space;
            }
        }
        return null;
    }

    /** The space's numeric id: its own "id", else its place in the seed (1, 2, ...). */
    private static long spaceId(StubServer s, String key) {
        JSONObject space = s.spaces.get(key);
        return space.has("id") ? space.optLong("id") : new ArrayList<>(s.spaces.keySet()).indexOf(key) + 1;
    }
}
