package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for a topic's timeline and posting: topic pages, sending posts,
 * attachments, bookmarks, mentions, talks and adding posts to them.
 *
 * <p>State: posts in s.posts {id, topicId, accountId, message, replyTo?, fileKeys?, createdAt,
 * updatedAt}; talks in s.talks {id, topicId, name, postIds[], updatedAt, backlog?}; my read
 * position per topic in s.bookmarks; in s.data, "uploads" (fileKey -> {fileKey, fileName,
 * contentType, fileSize, topicId, bytes}), "readMentions" (mention id -> read time; a mention's id
 * is its post's id) and "online" (ids of the accounts online besides me).
 */
public final class TopicRoutes {
    /** Posts in a page of a topic or a talk, newest last. */
    static final int PAGE = 20;
    /** Posts in a page read forward from a post (the unread ones). */
    static final int FORWARD_PAGE = 100;
    private static final Pattern MENTION = Pattern.compile("(^|\\s|[^\\x00-\\x7f])@([A-Za-z0-9_\\-]+\\+?)");

    TopicRoutes(StubServer s) {
        s.route("GET", "/api/v1/topics/(\\d+)", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            return topicPage(s, topic, r.query.get("from"), "forward".equals(r.query.get("direction")));
        });
        s.route("POST", "/api/v1/topics/(\\d+)", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            if (topic.optBoolean("isArchived")) {
                return new StubServer.Resp(403, StubServer.error("topic_archived", "The topic is archived."));
            }
            JSONObject body = r.json();
            String message = body.optString("message", "");
            JSONArray fileKeys = body.optJSONArray("fileKeys");
            if (message.trim().isEmpty() && (fileKeys == null || fileKeys.length() == 0)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A post needs a message or a file."));
            }
            Long replyTo = body.isNull("replyTo") ? null : body.getLong("replyTo");
            if (replyTo != null && !inTopic(s, replyTo, topic)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "No such post to reply to."));
            }
            Map<String, JSONObject> uploads = uploads(s);
            for (int i = 0; fileKeys != null && i < fileKeys.length(); i++) {
                if (!uploads.containsKey(fileKeys.getString(i))) {
                    return new StubServer.Resp(400, StubServer.error("invalid_request", "Unknown file key."));
                }
            }
            JSONObject post = addPost(s, topic, me(s, r), message, replyTo, fileKeys);
            JSONArray talkIds = body.optJSONArray("talkIds");
            for (int i = 0; talkIds != null && i < talkIds.length(); i++) {
                JSONObject talk = s.talks.get(talkIds.getLong(i));
                if (talk != null && talk.getLong("topicId") == topic.getLong("id")) {
                    talk.getJSONArray("postIds").put(post.getLong("id"));
                    talk.put("updatedAt", post.getString("createdAt"));
                }
            }
            return postAnswer(s, topic, post);
        });
        s.route("PUT", "/api/v1/topics/(\\d+)", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            Map<String, String> form = r.form();
            String name = form.get("name");
            if (name == null || name.trim().isEmpty() || topic.has("dm")) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A topic needs a name."));
            }
            topic.put("name", name.trim());
            if (form.containsKey("description")) {
                topic.put("description", form.get("description"));
            }
            return new JSONObject().put("topic", topicJson(s, topic)).put("mySpace", mySpace(s, topic.getString("spaceKey")));
        });
        s.route("POST", "/api/v1/topics/(\\d+)/attachments", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            JSONObject file = filePart(r);
            if (file == null) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "No file."));
            }
            String fileKey = UUID.randomUUID().toString();
            file.put("fileKey", fileKey).put("topicId", topic.getLong("id"));
            uploads(s).put(fileKey, file);
            return new JSONObject().put("fileKey", fileKey);
        });
        s.route("GET", "/api/v1/topics/(\\d+)/members/status", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            JSONArray accounts = new JSONArray();
            JSONArray members = topic.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                int id = members.getInt(i);
                accounts.put(new JSONObject().put("account", s.accountsById.get(id))
                    .put("online", id == me(s, r) || online(s).contains(id))
                    .put("userStatus", StatusRoutes.userStatus(s, topic.getString("spaceKey"), id)));
            }
            return new JSONObject().put("accounts", accounts);
        });
        s.route("POST", "/api/v1/bookmarks/save", true, r -> {
            Map<String, String> form = r.form();
            JSONObject topic = s.topics.get(Long.parseLong(form.getOrDefault("topicId", "-1")));
            if (topic == null) {
                return notFound();
            }
            // The read position may also move back (mark unread from a post).
            long postId = Long.parseLong(form.getOrDefault("postId", "0"));
            s.bookmarks.put(topic.getLong("id"), postId);
            return new JSONObject().put("bookmark", new JSONObject().put("topicId", topic.getLong("id")).put("postId", postId));
        });
        s.route("PUT", "/api/v1/mentions/(\\d+)", true, r -> {
            JSONObject post = s.posts.get(Long.parseLong(r.group(1)));
            if (post == null || mention(s, post, me(s, r)) == JSONObject.NULL) {
                return notFound();
            }
            readMentions(s).putIfAbsent(post.getLong("id"), StubServer.now());
            return new JSONObject().put("mention", mention(s, post, me(s, r)));
        });

        // Direct messages by the partner's name.
        s.route("GET", "/api/v2/spaces/([^/]+)/messages/@([^/]+)", true, r -> {
            JSONObject partner = partner(s, r);
            if (partner == null) {
                return notFound();
            }
            JSONObject topic = dmTopic(s, r.group(1), me(s, r), partner.getInt("id"));
            if (topic == null) {
                return new JSONObject().put("topic", JSONObject.NULL)
                    .put("directMessage", new JSONObject().put("account", partner)).put("mySpace", mySpace(s, r.group(1)));
            }
            return topicPage(s, topic, null, false);
        });
        s.route("POST", "/api/v2/spaces/([^/]+)/messages/@([^/]+)", true, r -> {
            JSONObject partner = partner(s, r);
            if (partner == null) {
                return notFound();
            }
            String message = r.form().getOrDefault("message", "");
            if (message.trim().isEmpty()) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A post needs a message."));
            }
            int me = me(s, r);
            JSONObject topic = dmTopic(s, r.group(1), me, partner.getInt("id"));
            if (topic == null) {
                topic = new JSONObject().put("id", s.nextId()).put("spaceKey", r.group(1)).put("name", partner.getString("name"))
                    .put("dm", new JSONArray().put(me).put(partner.getInt("id"))).put("isArchived", false)
                    .put("members", new JSONArray().put(me).put(partner.getInt("id")));
                s.topics.put(topic.getLong("id"), topic);
            }
            return postAnswer(s, topic, addPost(s, topic, me, message, null, null));
        });

        // Talks.
        s.route("GET", "/api/v1/topics/(\\d+)/talks", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            JSONArray talks = new JSONArray();
            for (JSONObject talk : s.talks.values()) {
                if (talk.getLong("topicId") == topic.getLong("id")) {
                    talks.put(talkJson(s, talk));
                }
            }
            return new JSONObject().put("topic", topicJson(s, topic)).put("talks", talks);
        });
        s.route("POST", "/api/v1/topics/(\\d+)/talks", true, r -> {
            JSONObject topic = visibleTopic(s, r);
            if (topic == null) {
                return notFound();
            }
            JSONObject body = r.json();
            String name = body.optString("talkName", "").trim();
            JSONArray postIds = body.optJSONArray("postIds");
            if (name.isEmpty() || postIds == null || postIds.length() == 0 || !allInTopic(s, postIds, topic)) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A talk needs a name and posts of its topic."));
            }
            JSONObject talk = new JSONObject().put("id", s.nextId()).put("topicId", topic.getLong("id")).put("name", name)
                .put("postIds", sorted(postIds)).put("updatedAt", StubServer.now());
            s.talks.put(talk.getLong("id"), talk);
            return new JSONObject().put("topic", topicJson(s, topic)).put("talk", talkJson(s, talk))
                .put("postIds", talk.getJSONArray("postIds"));
        });
        s.route("GET", "/api/v1/topics/(\\d+)/talks/(\\d+)/posts", true, r -> {
            JSONObject talk = talk(s, r);
            if (talk == null) {
                return notFound();
            }
            List<JSONObject> posts = new ArrayList<>();
            JSONArray ids = talk.getJSONArray("postIds");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject post = s.posts.get(ids.getLong(i));
                if (post != null) {
                    posts.add(post);
                }
            }
            posts.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
            JSONObject page = page(s, posts, r.query.get("from"), false, me(s, r));
            return page.put("topic", topicJson(s, s.topics.get(talk.getLong("topicId")))).put("talk", talkJson(s, talk));
        });
        s.route("POST", "/api/v1/topics/(\\d+)/talks/(\\d+)/posts", true, r -> {
            JSONObject talk = talk(s, r);
            if (talk == null) {
                return notFound();
            }
            JSONArray postIds = r.json().optJSONArray("postIds");
            if (postIds == null || postIds.length() == 0 || !allInTopic(s, postIds, s.topics.get(talk.getLong("topicId")))) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "Those posts can't be added to the talk."));
            }
            Set<Long> ids = idSet(talk.getJSONArray("postIds"));
            ids.addAll(idSet(postIds));
            talk.put("postIds", sorted(new JSONArray(ids))).put("updatedAt", StubServer.now());
            return new JSONObject().put("talk", talkJson(s, talk)).put("postIds", talk.getJSONArray("postIds"));
        });
        s.route("DELETE", "/api/v1/topics/(\\d+)/talks/(\\d+)/posts", true, r -> {
            JSONObject talk = talk(s, r);
            if (talk == null) {
                return notFound();
            }
            JSONArray postIds = r.json().optJSONArray("postIds");
            Set<Long> ids = idSet(talk.getJSONArray("postIds"));
            ids.removeAll(idSet(postIds == null ? new JSONArray() : postIds));
            if (ids.isEmpty()) {
                // A talk left without posts is gone.
                s.talks.remove(talk.getLong("id"));
                return new JSONObject().put("talk", JSONObject.NULL);
            }
            talk.put("postIds", sorted(new JSONArray(ids))).put("updatedAt", StubServer.now());
            return new JSONObject().put("talk", talkJson(s, talk));
        });
        s.route("POST", "/api/v1/topics/(\\d+)/talks/(\\d+)/integrate/backlog", true, r -> {
            JSONObject talk = talk(s, r);
            if (talk == null) {
                return notFound();
            }
            JSONObject body = r.json();
            if (body.optString("spaceUrl").isEmpty() || body.optString("issueKey").isEmpty()) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "An issue needs its space URL and key."));
            }
            talk.put("backlog", new JSONObject().put("spaceUrl", body.getString("spaceUrl"))
                .put("issueKey", body.getString("issueKey")).put("projectId", body.optLong("projectId")));
            talk.put("updatedAt", StubServer.now());
            return new JSONObject().put("talk", talkJson(s, talk));
        });
    }

    // ---- answers ----

    /** A page of the topic: the newest posts, older ones before `from`, or newer ones after it. */
    static JSONObject topicPage(StubServer s, JSONObject topic, String from, boolean forward) throws JSONException {
        long topicId = topic.getLong("id");
        List<JSONObject> posts = new ArrayList<>();
        for (JSONObject post : s.posts.values()) {
            if (post.getLong("topicId") == topicId) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
        JSONObject page = page(s, posts, from, forward, s.me);
        page.put("topic", topicJson(s, topic)).put("mySpace", mySpace(s, topic.getString("spaceKey")));
        Long bookmark = s.bookmarks.get(topicId);
        page.put("bookmark", bookmark == null ? JSONObject.NULL : new JSONObject().put("postId", bookmark));
        page.put("myTopic", MainRoutes.myTopic(s, topic));
        if (topic.has("dm")) {
            page.put("directMessage", new JSONObject().put("account", s.accountsById.get(partnerId(s, topic))));
        }
        return page;
    }

    /** posts (sorted by id) as a page {posts, hasNext}; hasNext tells of more posts in that direction. */
    static JSONObject page(StubServer s, List<JSONObject> posts, String from, boolean forward, int me) throws JSONException {
        List<JSONObject> chosen = new ArrayList<>();
        boolean hasNext;
        if (forward) {
            long after = Long.parseLong(from);
            for (JSONObject post : posts) {
                if (post.getLong("id") > after) {
                    chosen.add(post);
                }
            }
            hasNext = chosen.size() > FORWARD_PAGE;
            chosen = new ArrayList<>(chosen.subList(0, Math.min(FORWARD_PAGE, chosen.size())));
        } else {
            long before = from == null ? Long.MAX_VALUE : Long.parseLong(from);
            for (JSONObject post : posts) {
                if (post.getLong("id") < before) {
                    chosen.add(post);
                }
            }
            hasNext = chosen.size() > PAGE;
            chosen = new ArrayList<>(chosen.subList(Math.max(0, chosen.size() - PAGE), chosen.size()));
        }
        JSONArray array = new JSONArray();
        for (JSONObject post : chosen) {
            array.put(postJson(s, post, me));
        }
        return new JSONObject().put("posts", array).put("hasNext", hasNext);
    }

    /** The answer to a sent post: {post, topic, mySpace, mentions, directMessage}. */
    static JSONObject postAnswer(StubServer s, JSONObject topic, JSONObject post) throws JSONException {
        JSONObject json = postJson(s, post, s.me);
        return new JSONObject().put("post", json).put("topic", topicJson(s, topic))
            .put("mySpace", mySpace(s, topic.getString("spaceKey"))).put("mentions", json.getJSONArray("mentions"))
            .put("directMessage", topic.has("dm") ? new JSONObject().put("account", s.accountsById.get(partnerId(s, topic))) : JSONObject.NULL);
    }

    /** Stores a new post of the account in the topic and returns it. */
    public static JSONObject addPost(StubServer s, JSONObject topic, int accountId, String message, Long replyTo, JSONArray fileKeys) throws JSONException {
        String now = StubServer.now();
        JSONObject post = new JSONObject().put("id", s.nextId()).put("topicId", topic.getLong("id")).put("accountId", accountId)
            .put("message", message).put("createdAt", now).put("updatedAt", now);
        if (replyTo != null) {
            post.put("replyTo", replyTo);
        }
        if (fileKeys != null && fileKeys.length() > 0) {
            post.put("fileKeys", fileKeys);
        }
        s.posts.put(post.getLong("id"), post);
        topic.put("lastUpdatedAt", now);
        return post;
    }

    static JSONObject topicJson(StubServer s, JSONObject topic) throws JSONException {
        String lastUpdatedAt = topic.optString("lastUpdatedAt", "2024-01-01T00:00:00Z");
        for (JSONObject post : s.posts.values()) {
            if (post.getLong("topicId") == topic.getLong("id") && post.getString("createdAt").compareTo(lastUpdatedAt) > 0) {
                lastUpdatedAt = post.getString("createdAt");
            }
        }
        String name = topic.has("dm") ? s.accountsById.get(partnerId(s, topic)).getString("name") : topic.getString("name");
        return new JSONObject().put("id", topic.getLong("id")).put("name", name)
            .put("description", topic.optString("description", "")).put("isDirectMessage", topic.has("dm"))
            .put("isArchived", topic.optBoolean("isArchived")).put("lastUpdatedAt", lastUpdatedAt)
            .put("createdAt", topic.optString("createdAt", "2024-01-01T00:00:00Z"));
    }

    /** A stored post as the app reads it, seen by account `me`. */
    static JSONObject postJson(StubServer s, JSONObject post, int me) throws JSONException {
        long postId = post.getLong("id");
        JSONArray likes = new JSONArray();
        for (JSONObject like : s.likes.values()) {
            if (like.getLong("postId") == postId) {
                likes.put(new JSONObject().put("id", like.getLong("id")).put("postId", postId)
                    .put("account", s.accountsById.get(like.getInt("accountId"))).put("comment", like.optString("comment", ""))
                    .put("createdAt", like.optString("createdAt", post.getString("createdAt"))));
            }
        }
        JSONArray mentions = new JSONArray();
        Matcher m = MENTION.matcher(post.getString("message"));
        while (m.find()) {
            for (JSONObject account : s.accountsById.values()) {
                if (account.getString("name").equals(m.group(2))) {
                    mentions.put(new JSONObject().put("name", m.group(2)));
                }
            }
        }
        JSONArray attachments = new JSONArray();
        JSONArray fileKeys = post.optJSONArray("fileKeys");
        for (int i = 0; fileKeys != null && i < fileKeys.length(); i++) {
            JSONObject file = uploads(s).get(fileKeys.getString(i));
            attachments.put(new JSONObject()
                .put("attachment", new JSONObject().put("fileKey", file.getString("fileKey")).put("fileName", file.getString("fileName"))
                    .put("contentType", file.getString("contentType")).put("fileSize", file.getLong("fileSize")))
                .put("apiUrl", s.apiBaseUrl() + "/api/v1/topics/" + post.getLong("topicId") + "/posts/" + postId
                    + "/attachments/" + file.getString("fileKey")).put("thumbnails", PostRoutes.thumbnails(file)));
        }
        JSONArray talks = new JSONArray();
        for (JSONObject talk : s.talks.values()) {
            if (idSet(talk.getJSONArray("postIds")).contains(postId)) {
                talks.put(talkJson(s, talk));
            }
        }
        return new JSONObject().put("id", postId).put("topicId", post.getLong("topicId"))
            .put("account", s.accountsById.get(post.getInt("accountId"))).put("message", post.getString("message"))
            .put("contents", post.has("contents") ? post.get("contents") : JSONObject.NULL).put("replyTo", post.has("replyTo") ? post.get("replyTo") : JSONObject.NULL)
            .put("createdAt", post.getString("createdAt")).put("updatedAt", post.optString("updatedAt", post.getString("createdAt")))
            .put("likes", likes).put("mentions", mentions).put("mention", mention(s, post, me))
            .put("attachments", attachments).put("links", post.has("links") ? post.getJSONArray("links") : new JSONArray()).put("talks", talks);
    }

    static JSONObject talkJson(StubServer s, JSONObject talk) throws JSONException {
        JSONObject backlog = talk.optJSONObject("backlog");
        return new JSONObject().put("id", talk.getLong("id")).put("topicId", talk.getLong("topicId")).put("name", talk.getString("name"))
            .put("updatedAt", talk.optString("updatedAt", "2024-01-01T00:00:00Z")).put("postCount", talk.getJSONArray("postIds").length())
            .put("backlog", backlog == null ? JSONObject.NULL
                : new JSONObject().put("spaceUrl", backlog.getString("spaceUrl")).put("issueKey", backlog.getString("issueKey")));
    }

    static JSONObject mySpace(StubServer s, String key) throws JSONException {
        JSONObject space = s.spaces.get(key);
        return new JSONObject().put("space", new JSONObject().put("key", key).put("name", space.getString("name"))
            .put("imageUrl", space.getString("imageUrl"))).put("myRole", space.getString("myRole"));
    }

    /** My mention in the post {id, readAt}, or null when the post mentions me not (or is mine). */
    static Object mention(StubServer s, JSONObject post, int me) throws JSONException {
        if (post.getInt("accountId") == me) {
            return JSONObject.NULL;
        }
        Matcher m = MENTION.matcher(post.getString("message"));
        while (m.find()) {
            if (m.group(2).equals(s.accountsById.get(me).getString("name"))) {
                long id = post.getLong("id");
                String readAt = readMentions(s).get(id);
                return new JSONObject().put("id", id).put("readAt", readAt == null ? JSONObject.NULL : readAt);
            }
        }
        return JSONObject.NULL;
    }

    // ---- state ----

    @SuppressWarnings("unchecked")
    public static Map<String, JSONObject> uploads(StubServer s) {
        return (Map<String, JSONObject>) s.data.computeIfAbsent("uploads", k -> PostRoutes.seedUploads(s));
    }

    @SuppressWarnings("unchecked")
    public static Map<Long, String> readMentions(StubServer s) {
        return (Map<Long, String>) s.data.computeIfAbsent("readMentions", k -> new HashMap<Long, String>());
    }

    @SuppressWarnings("unchecked")
    public static Set<Integer> online(StubServer s) {
        return (Set<Integer>) s.data.computeIfAbsent("online", k -> new HashSet<Integer>());
    }

    private static int me(StubServer s, StubServer.Req r) {
        return s.accessTokens.get(r.bearer);
    }

    /** The topic of the path's first group, when it is one I may see (a DM only when it is mine). */
    private static JSONObject visibleTopic(StubServer s, StubServer.Req r) throws JSONException {
        JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
        if (topic == null || topic.has("dm") && !idSet(topic.getJSONArray("dm")).contains((long) me(s, r))) {
            return null;
        }
        return topic;
    }

    private static JSONObject talk(StubServer s, StubServer.Req r) throws JSONException {
        JSONObject topic = visibleTopic(s, r);
        JSONObject talk = s.talks.get(Long.parseLong(r.group(2)));
        return topic == null || talk == null || talk.getLong("topicId") != topic.getLong("id") ? null : talk;
    }

    private static JSONObject partner(StubServer s, StubServer.Req r) throws JSONException {
        JSONObject space = s.spaces.get(r.group(1));
        if (space == null) {
            return null;
        }
        for (JSONObject account : s.accountsById.values()) {
            if (account.getString("name").equals(r.group(2)) && account.getInt("id") != me(s, r)
                    && idSet(space.getJSONArray("members")).contains(account.getLong("id"))) {
                return account;
            }
        }
        return null;
    }

    private static JSONObject dmTopic(StubServer s, String spaceKey, int me, int partner) throws JSONException {
        for (JSONObject topic : s.topics.values()) {
            if (topic.has("dm") && topic.getString("spaceKey").equals(spaceKey)
                    && idSet(topic.getJSONArray("dm")).containsAll(Set.of((long) me, (long) partner))) {
                return topic;
            }
        }
        return null;
    }

    private static int partnerId(StubServer s, JSONObject topic) throws JSONException {
        JSONArray dm = topic.getJSONArray("dm");
        return dm.getInt(0) == s.me ? dm.getInt(1) : dm.getInt(0);
    }

    private static boolean inTopic(StubServer s, long postId, JSONObject topic) throws JSONException {
        JSONObject post = s.posts.get(postId);
        return post != null && post.getLong("topicId") == topic.getLong("id");
    }

    private static boolean allInTopic(StubServer s, JSONArray postIds, JSONObject topic) throws JSONException {
        for (int i = 0; i < postIds.length(); i++) {
            if (!inTopic(s, postIds.getLong(i), topic)) {
                return false;
            }
        }
        return true;
    }

    static Set<Long> idSet(JSONArray array) throws JSONException {
        Set<Long> ids = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.getLong(i));
        }
        return ids;
    }

    private static JSONArray sorted(JSONArray ids) throws JSONException {
        List<Long> list = new ArrayList<>(idSet(ids));
        list.sort(null);
        return new JSONArray(list);
    }

    private static StubServer.Resp notFound() {
        return new StubServer.Resp(404, StubServer.error("not_found", "No such topic or talk."));
    }

    /** The "file" part of a multipart body: {fileName, contentType, fileSize, bytes}, or null. */
    private static JSONObject filePart(StubServer.Req r) throws JSONException {
        String type = r.contentType == null ? "" : r.contentType;
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        // Read byte for byte, so the file's bytes come out as they were sent.
        for (String part : new String(r.bodyBytes, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) {
                continue;
            }
            Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            String fileName = name.find() ? name.group(1) : "file";
            String content = part.substring(headerEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            return new JSONObject().put("fileName", fileName).put("contentType", contentType(fileName, bytes))
                .put("fileSize", bytes.length).put("bytes", bytes);
        }
        return null;
    }

    /** What the file is, from its first bytes, else from its name. */
    private static String contentType(String fileName, byte[] bytes) {
        String lower = fileName.toLowerCase();
        if (bytes.length > 3 && (bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') || lower.endsWith(".png")) {
            return "image/png";
        }
        if (bytes.length > 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 || lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        return lower.endsWith(".txt") ? "text/plain" : "application/octet-stream";
    }
}
