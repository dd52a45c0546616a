package stubserver;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for message search and the likes feed, and the posts around a post.
 *
 * <p>Everything is read from the shared state: posts in s.posts, likes in s.likes {id, postId,
 * accountId, comment, createdAt}, topics in s.topics (a member of a space sees its topics, and
 * its DMs that are his).
 * Posts, topics and spaces are answered in TopicRoutes' shapes. The received-likes bookmark of a
 * space is s.data "readLikeId/{spaceKey}" (a like id), which the notification status reads.
 */
final class SearchRoutes {
    /** Results in a page of a message search. */
    static final int SEARCH_PAGE = 20;
    /** Liked posts in a page of the likes feed. */
    static final int LIKES_PAGE = 20;
    /** Posts on each side of the post in the posts around it. */
    static final int AROUND = 10;

    SearchRoutes(StubServer s) {
        // Posts of the space's topics (and my DMs) holding every word of q, narrowed by the
        // filters, newest first, a page from `start`; count is the number of all matches.
        s.route("POST", "/api/v3/search/posts", true, r -> {
            int me = s.accessTokens.get(r.bearer);
            JSONObject body = r.json();
            JSONObject space = s.spaces.get(body.optString("spaceKey"));
            if (space == null || !TopicRoutes.idSet(space.getJSONArray("members")).contains((long) me)) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such space."));
            }
            String[] words = body.optString("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
            List<Long> topicIds = ids(body.opt("topicIds"));
            List<Long> accountIds = ids(body.opt("accountIds"));
            OffsetDateTime from = body.isNull("from") ? null : OffsetDateTime.parse(body.getString("from"));
            OffsetDateTime to = body.isNull("to") ? null : OffsetDateTime.parse(body.getString("to"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject post : s.posts.values()) {
                JSONObject topic = s.topics.get(post.getLong("topicId"));
                JSONObject author = s.accountsById.get(post.getInt("accountId"));
                OffsetDateTime at = OffsetDateTime.parse(post.getString("createdAt"));
                String message = post.getString("message").toLowerCase(Locale.ROOT);
                boolean hit = topic != null && visible(topic, space.getString("key"), me)
                    && (topicIds.isEmpty() || topicIds.contains(topic.getLong("id")))
                    && (accountIds.isEmpty() || accountIds.contains(post.getLong("accountId")))
                    && !(body.optBoolean("botExclusion") && author.optBoolean("isBot"))
                    && !(body.optBoolean("hasAttachments") && post.optJSONArray("fileKeys") == null)
                    && (from == null || !at.isBefore(from)) && (to == null || at.isBefore(to));
                for (String word : words) {
                    hit &= message.contains(word);
                }
                if (hit) {
                    found.add(post);
                }
            }
            found.sort(Comparator.comparing((JSONObject p) -> p.optLong("id")).reversed());
            int start = Math.min(body.optInt("start", 0), found.size());
            JSONArray posts = new JSONArray();
            for (JSONObject post : found.subList(start, Math.min(start + SEARCH_PAGE, found.size()))) {
                JSONObject topic = s.topics.get(post.getLong("topicId"));
                posts.put(TopicRoutes.postJson(s, post, me).put("topic", TopicRoutes.topicJson(s, topic))
                    .put("directMessage", directMessage(s, topic, me)));
            }
            return new JSONObject().put("count", found.size()).put("posts", posts);
        });

        // A page of the likes feed: liked posts of the space, the newest like first; `from` (a like
        // id from the previous page) asks for the older ones.
        s.route("GET", "/api/v1/spaces/([^/]+)/likes/(receive|give|discover)", true, r -> {
            int me = s.accessTokens.get(r.bearer);
            JSONObject space = s.spaces.get(r.group(1));
            if (space == null || !TopicRoutes.idSet(space.getJSONArray("members")).contains((long) me)) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such space."));
            }
            String kind = r.group(2);
            long before = r.query.containsKey("from") ? Long.parseLong(r.query.get("from")) : Long.MAX_VALUE;
            // Each post once, under the like that places it in the feed: the newest like of another
            // member (receive: on my posts; discover: on others' posts) or my own like (give).
            Map<Long, JSONObject> keyLikes = new LinkedHashMap<>();
            for (JSONObject like : s.likes.values()) {
                JSONObject post = s.posts.get(like.getLong("postId"));
                JSONObject topic = post == null ? null : s.topics.get(post.getLong("topicId"));
                if (topic == null || !visible(topic, r.group(1), me)) {
                    continue;
                }
                boolean mine = like.getInt("accountId") == me;
                boolean counts = "give".equals(kind) ? mine
                    : "receive".equals(kind) ? !mine && post.getInt("accountId") == me
                    : !mine && post.getInt("accountId") != me && !topic.has("dm");
                JSONObject current = keyLikes.get(post.getLong("id"));
                if (counts && (current == null || current.getLong("id") < like.getLong("id"))) {
                    keyLikes.put(post.getLong("id"), like);
                }
            }
            List<JSONObject> feed = new ArrayList<>();
            for (JSONObject like : keyLikes.values()) {
                if (like.getLong("id") < before) {
                    feed.add(like);
                }
            }
            feed.sort(Comparator.comparing((JSONObject l) -> l.optLong("id")).reversed());
            JSONArray likedPosts = new JSONArray();
            for (JSONObject like : feed.subList(0, Math.min(LIKES_PAGE, feed.size()))) {
                JSONObject post = s.posts.get(like.getLong("postId"));
                JSONObject topic = s.topics.get(post.getLong("topicId"));
                JSONObject json = TopicRoutes.postJson(s, post, me);
                json.put("likes", byId(json.getJSONArray("likes")));
                JSONObject item = new JSONObject().put("post", json).put("topic", TopicRoutes.topicJson(s, topic))
                    .put("directMessage", directMessage(s, topic, me));
                if ("give".equals(kind)) {
                    item.put("myLike", new JSONObject().put("id", like.getLong("id")).put("postId", post.getLong("id"))
                        .put("comment", like.optString("comment", "")).put("createdAt", like.getString("createdAt")));
                }
                likedPosts.put(item);
            }
            return new JSONObject().put("likedPosts", likedPosts);
        });

        // How far I have seen the likes I received in a space.
        s.route("POST", "/api/v2/likes/receive/bookmark/save", true, r -> {
            Map<String, String> form = r.form();
            if (!s.spaces.containsKey(form.get("spaceKey")) || form.get("likeId") == null) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "spaceKey and likeId are required."));
            }
            s.data.put("readLikeId/" + form.get("spaceKey"), Long.parseLong(form.get("likeId")));
            return new JSONObject();
        });

        // The post with the posts just before and after it in its topic, oldest first; hasNext
        // tells of older posts before them and hasPrev of newer ones after them.
        s.route("GET", "/api/v1/topics/(\\d+)/posts/(\\d+)/around", true, r -> {
            int me = s.accessTokens.get(r.bearer);
            JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
            JSONObject target = s.posts.get(Long.parseLong(r.group(2)));
            if (topic == null || !visible(topic, topic.getString("spaceKey"), me)
                || target == null || target.getLong("topicId") != topic.getLong("id")) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such post."));
            }
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject post : s.posts.values()) {
                if (post.getLong("topicId") == topic.getLong("id")) {
                    posts.add(post);
                }
            }
            posts.sort(Comparator.comparing((JSONObject p) -> p.optLong("id")));
            int at = posts.indexOf(target);
            int first = Math.max(0, at - AROUND);
            int end = Math.min(posts.size(), at + AROUND + 1);
            JSONArray around = new JSONArray();
            for (JSONObject post : posts.subList(first, end)) {
                around.put(TopicRoutes.postJson(s, post, me));
            }
            return new JSONObject().put("topic", TopicRoutes.topicJson(s, topic))
                .put("mySpace", TopicRoutes.mySpace(s, topic.getString("spaceKey")))
                .put("posts", around).put("hasNext", first > 0).put("hasPrev", end < posts.size());
        });
    }

    /** Whether the topic is in the space and, if a DM, one of mine. */
    static boolean visible(JSONObject topic, String spaceKey, int me) throws JSONException {
        return topic.getString("spaceKey").equals(spaceKey) && (!topic.has("dm") || TopicRoutes.idSet(topic.getJSONArray("dm")).contains((long) me));
    }

    /** {account} of my partner in a DM topic, else null. */
    static Object directMessage(StubServer s, JSONObject topic, int me) throws JSONException {
        JSONArray dm = topic.optJSONArray("dm");
        if (dm == null) {
            return JSONObject.NULL;
        }
        return new JSONObject().put("account", s.accountsById.get(dm.getInt(0) == me ? dm.getInt(1) : dm.getInt(0)));
    }

    /** A filter's ids: absent, one id, or an array of them. */
    static List<Long> ids(Object value) throws JSONException {
        List<Long> ids = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                ids.add(((JSONArray) value).getLong(i));
            }
        } else if (value instanceof Number) {
            ids.add(((Number) value).longValue());
        }
        return ids;
    }

    /** Likes sorted by id, so the newest is last, as the app reads them. */
    static JSONArray byId(JSONArray likes) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < likes.length(); i++) {
            list.add(likes.getJSONObject(i));
        }
        list.sort(Comparator.comparing((JSONObject l) -> l.optLong("id")));
        return new JSONArray(list);
    }
}
