package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for creating and editing topics and their members, invitations, the DM
 * list and friend search.
 *
 * <p>A topic keeps its members as account ids ("members"), its groups as group ids ("groups") and
 * its e-mail invitations ("invites": [{id, mailAddress, role}]). A space counts as users its
 * members and its pending e-mail invitations ("invited": [{email, role}]); a change that would
 * take it past its plan's userLimit answers 402. A DM topic carries "dm": [two account ids].
 * Friends of an account are the other members of the space it shares topics with, ranked by the
 * newest post of those topics.
 */
final class MemberRoutes {
    MemberRoutes(StubServer s) {
        s.route("POST", "/api/v1/topics", true, r -> {
            JSONObject body = r.json();
            JSONObject space = s.spaces.get(body.optString("spaceKey"));
            String name = body.optString("name", "").trim();
            if (space == null || name.isEmpty()) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A topic needs a name and a space."));
            }
            JSONObject topic = new JSONObject().put("id", s.nextId()).put("spaceKey", space.getString("key"))
                .put("name", name).put("description", "").put("isArchived", false)
                .put("members", new JSONArray().put(me(s, r))).put("groups", new JSONArray()).put("invites", new JSONArray())
                .put("createdAt", StubServer.now()).put("lastUpdatedAt", StubServer.now());
            StubServer.Resp refused = addMembers(s, space, topic, body);
            if (refused != null) {
                return refused;
            }
            s.topics.put(topic.getLong("id"), topic);
            // Joined, first of my topics.
            JSONObject my = MainRoutes.myTopics(space);
            JSONArray joined = new JSONArray().put(topic.getLong("id"));
            for (int i = 0; i < my.getJSONArray("joined").length(); i++) {
                joined.put(my.getJSONArray("joined").get(i));
            }
            my.put("joined", joined);
            return memberAnswer(s, topic);
        });
        s.route("GET", "/api/v1/topics/(\\d+)/details", true, r -> {
            JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
            if (topic == null) {
                return notFound();
            }
            JSONArray invites = new JSONArray();
            JSONArray stored = topic.optJSONArray("invites");
            for (int i = 0; stored != null && i < stored.length(); i++) {
                JSONObject invite = stored.getJSONObject(i);
                invites.put(new JSONObject().put("id", invite.getLong("id")).put("account", JSONObject.NULL)
                    .put("mailAddress", invite.getString("mailAddress")));
            }
            return memberAnswer(s, topic).put("invites", invites);
        });
        s.route("POST", "/api/v1/topics/(\\d+)/members/update", true, r -> {
            JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
            if (topic == null) {
                return notFound();
            }
            JSONObject body = r.json();
            JSONObject space = s.spaces.get(topic.getString("spaceKey"));
            // Checked first, so a refused change leaves the topic as it was.
            JSONObject copy = new JSONObject(topic.toString());
            for (String list : new String[]{"groups", "invites"}) {
                if (!copy.has(list)) {
                    copy.put(list, new JSONArray());
                }
            }
            StubServer.Resp refused = addMembers(s, space, copy, body);
            if (refused != null) {
                return refused;
            }
            removeAll(copy.getJSONArray("members"), body.optJSONArray("removeAccountIds"));
            removeAll(copy.getJSONArray("groups"), body.optJSONArray("removeGroupIds"));
            JSONArray removeAccounts = body.optJSONArray("removeAccounts");
            for (int i = 0; removeAccounts != null && i < removeAccounts.length(); i++) {
                removeAll(copy.getJSONArray("members"), new JSONArray().put(removeAccounts.getJSONObject(i).getInt("id")));
            }
            JSONArray removeInviteIds = body.optJSONArray("removeInviteIds");
            JSONArray invites = copy.getJSONArray("invites");
            for (int i = invites.length() - 1; removeInviteIds != null && i >= 0; i--) {
                if (contains(removeInviteIds, invites.getJSONObject(i).getLong("id"))) {
                    invites.remove(i);
                }
            }
            for (java.util.Iterator<String> keys = copy.keys(); keys.hasNext(); ) {
                String key = keys.next();
                topic.put(key, copy.get(key));
            }
            return memberAnswer(s, topic);
        });
        s.route("POST", "/api/v1/topics/(\\d+)/(archive|unarchive)", true, r -> {
            JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
            if (topic == null) {
                return notFound();
            }
            topic.put("isArchived", "archive".equals(r.group(2)));
            return new JSONObject().put("topic", TopicRoutes.topicJson(s, topic));
        });
        s.route("DELETE", "/api/v1/topics/(\\d+)", true, r -> {
            long topicId = Long.parseLong(r.group(1));
            JSONObject topic = s.topics.remove(topicId);
            if (topic == null) {
                return notFound();
            }
            s.posts.values().removeIf(p -> p.optLong("topicId") == topicId);
            s.talks.values().removeIf(t -> t.optLong("topicId") == topicId);
            s.bookmarks.remove(topicId);
            // Out of my topics too.
            JSONObject my = MainRoutes.myTopics(s.spaces.get(topic.getString("spaceKey")));
            JSONArray gone = new JSONArray().put(topicId);
            removeAll(my.getJSONArray("pinned"), gone);
            removeAll(my.getJSONArray("joined"), gone);
            my.getJSONObject("exGroups").remove(String.valueOf(topicId));
            JSONArray groups = my.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                removeAll(groups.getJSONObject(i).getJSONArray("topics"), gone);
            }
            return new JSONObject();
        });
        // The space's members and groups whose names hold the keyword.
        s.route("POST", "/api/v2/spaces/([^/]+)/members", true, r -> {
            JSONObject space = s.spaces.get(r.group(1));
            if (space == null) {
                return notFound();
            }
            String keyword = r.json().optString("keyword", "").toLowerCase(Locale.ROOT);
            JSONArray accounts = new JSONArray();
            JSONArray members = space.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject account = s.accountsById.get(members.getInt(i));
                if (matches(account, keyword)) {
                    accounts.put(account);
                }
            }
            JSONArray groups = new JSONArray();
            JSONArray spaceGroups = space.getJSONArray("groups");
            for (int i = 0; i < spaceGroups.length(); i++) {
                JSONObject group = spaceGroups.getJSONObject(i);
                if (group.getString("name").toLowerCase(Locale.ROOT).contains(keyword)) {
                    groups.put(new JSONObject().put("group", groupJson(s, group)));
                }
            }
            return new JSONObject().put("accounts", accounts).put("groups", groups);
        });
        // The space's member with that e-mail address, or 404.
        s.route("POST", "/api/v2/spaces/([^/]+)/members/search", true, r -> {
            JSONObject space = s.spaces.get(r.group(1));
            String email = r.json().optString("emailAddress");
            JSONArray members = space == null ? new JSONArray() : space.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject account = s.accountsById.get(members.getInt(i));
                if (account.optString("email").equalsIgnoreCase(email)) {
                    return new JSONObject().put("account", account);
                }
            }
            return new StubServer.Resp(404, StubServer.error("not_found", "No member with that address."));
        });
        // My DMs in the space, with their partner and my read state.
        s.route("GET", "/api/v2/messages", true, r -> {
            String spaceKey = r.query.get("spaceKey");
            int me = me(s, r);
            JSONArray items = new JSONArray();
            for (JSONObject topic : s.topics.values()) {
                JSONArray dm = topic.optJSONArray("dm");
                if (dm == null || !topic.getString("spaceKey").equals(spaceKey) || !contains(dm, me)) {
                    continue;
                }
                int partner = dm.getInt(0) == me ? dm.getInt(1) : dm.getInt(0);
                long read = s.bookmarks.getOrDefault(topic.getLong("id"), 0L);
                long unread = s.posts.values().stream().filter(p -> p.optLong("topicId") == topic.optLong("id")
                    && p.optLong("id") > read && p.optInt("accountId") != me).count();
                items.put(new JSONObject().put("topic", TopicRoutes.topicJson(s, topic))
                    .put("directMessage", accountWrapper(s, spaceKey, partner))
                    .put("unreadCount", unread)
                    .put("bookmark", read > 0 ? new JSONObject().put("postId", read) : JSONObject.NULL));
            }
            return new JSONObject().put("topics", items);
        });
        // A page (offset, count) of my friends (no q), or of the members whose names hold q.
        s.route("POST", "/api/v5/spaces/([^/]+)/search/friends", true, r -> {
            JSONObject space = s.spaces.get(r.group(1));
            if (space == null) {
                return notFound();
            }
            JSONObject body = r.json();
            String q = body.optString("q", "").toLowerCase(Locale.ROOT);
            int offset = body.optInt("offset", 0);
            int count = body.optInt("count", 100);
            Map<Integer, String> ranks = friendRanks(s, space, me(s, r));
            List<JSONObject> found = new ArrayList<>();
            JSONArray members = space.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject account = s.accountsById.get(members.getInt(i));
                if (q.isEmpty() ? ranks.containsKey(account.getInt("id")) : matches(account, q)) {
                    found.add(account);
                }
            }
            // Friends first, the most recently met first; then the others by name.
            found.sort(Comparator.comparing((JSONObject a) -> ranks.getOrDefault(a.optInt("id"), ""), Comparator.reverseOrder())
                .thenComparing(a -> a.optString("name")));
            JSONArray accounts = new JSONArray();
            for (JSONObject account : found.subList(Math.min(offset, found.size()), Math.min(offset + count, found.size()))) {
                accounts.put(accountWrapper(s, space.getString("key"), account.getInt("id")));
            }
            return new JSONObject().put("accounts", accounts);
        });
    }

    private static int me(StubServer s, StubServer.Req r) {
        return s.accessTokens.get(r.bearer);
    }

    private static StubServer.Resp notFound() {
        return new StubServer.Resp(404, StubServer.error("not_found", "No such topic or space."));
    }

    /**
     * Adds what a topic request asks for (addAccountIds, addGroupIds, invitations[{email, role}]) to
     * the topic; the new addresses become the space's pending invitations. Answers 402 when they
     * would take the space past its user limit, and changes nothing then.
     */
    private static StubServer.Resp addMembers(StubServer s, JSONObject space, JSONObject topic, JSONObject body) throws JSONException {
        JSONArray invitations = body.optJSONArray("invitations");
        JSONArray invited = space.optJSONArray("invited");
        if (invited == null) {
            space.put("invited", invited = new JSONArray());
        }
        List<JSONObject> newInvitations = new ArrayList<>();
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            boolean known = false;
            for (int j = 0; j < invited.length(); j++) {
                known |= invited.getJSONObject(j).getString("email").equalsIgnoreCase(invitation.getString("email"));
            }
            if (!known) {
                newInvitations.add(invitation);
            }
        }
        int users = space.getJSONArray("members").length() + invited.length() + newInvitations.size();
        if (!newInvitations.isEmpty() && users > space.getJSONObject("plan").getInt("userLimit")) {
            return new StubServer.Resp(402, StubServer.error("exceeds_user_limit", "The space has reached its user limit."));
        }
        for (JSONObject invitation : newInvitations) {
            invited.put(new JSONObject().put("email", invitation.getString("email")).put("role", invitation.getString("role")));
        }
        addAll(topic.getJSONArray("members"), body.optJSONArray("addAccountIds"));
        addAll(topic.getJSONArray("groups"), body.optJSONArray("addGroupIds"));
        JSONArray invites = topic.getJSONArray("invites");
        for (int i = 0; invitations != null && i < invitations.length(); i++) {
            JSONObject invitation = invitations.getJSONObject(i);
            invites.put(new JSONObject().put("id", s.nextId()).put("mailAddress", invitation.getString("email"))
                .put("role", invitation.getString("role")));
        }
        return null;
    }

    /** What the topic create, member update and details answers share. */
    private static JSONObject memberAnswer(StubServer s, JSONObject topic) throws JSONException {
        JSONObject space = s.spaces.get(topic.getString("spaceKey"));
        JSONArray accounts = new JSONArray();
        JSONArray members = topic.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            accounts.put(s.accountsById.get(members.getInt(i)));
        }
        JSONArray groups = new JSONArray();
        JSONArray groupIds = topic.optJSONArray("groups");
        JSONArray spaceGroups = space.getJSONArray("groups");
        for (int i = 0; i < spaceGroups.length(); i++) {
            if (groupIds != null && contains(groupIds, spaceGroups.getJSONObject(i).getLong("id"))) {
                groups.put(new JSONObject().put("group", groupJson(s, spaceGroups.getJSONObject(i))));
            }
        }
        return new JSONObject().put("topic", TopicRoutes.topicJson(s, topic)).put("mySpace", TopicRoutes.mySpace(s, space.getString("key"))).put("accounts", accounts)
            .put("groups", groups).put("invitingAccounts", new JSONArray());
    }

    private static JSONObject groupJson(StubServer s, JSONObject group) throws JSONException {
        return new JSONObject().put("id", group.getLong("id")).put("name", group.getString("name"))
            .put("imageUrl", s.apiBaseUrl() + "/images/group/" + group.getLong("id"))
            .put("memberCount", group.getJSONArray("members").length());
    }

    /** {account, online, userStatus} as the DM list and the friend search carry an account. */
    private static JSONObject accountWrapper(StubServer s, String spaceKey, int accountId) throws JSONException {
        JSONObject account = s.accountsById.get(accountId);
        return new JSONObject().put("account", account).put("online", accountId == s.me || TopicRoutes.online(s).contains(accountId))
            .put("userStatus", StatusRoutes.userStatus(s, spaceKey, accountId));
    }

    /**
     * The other members of the space that share a topic of it with the account, each with the
     * time of the newest post of those topics (the larger, the higher the rank).
     */
    private static Map<Integer, String> friendRanks(StubServer s, JSONObject space, int accountId) throws JSONException {
        Map<Integer, String> ranks = new HashMap<>();
        for (JSONObject topic : s.topics.values()) {
            JSONArray members = topic.optJSONArray("members");
            if (!topic.getString("spaceKey").equals(space.getString("key")) || members == null || !contains(members, accountId)) {
                continue;
            }
            String updated = TopicRoutes.topicJson(s, topic).getString("lastUpdatedAt");
            for (int i = 0; i < members.length(); i++) {
                int other = members.getInt(i);
                if (other != accountId && contains(space.getJSONArray("members"), other) && updated.compareTo(ranks.getOrDefault(other, "")) > 0) {
                    ranks.put(other, updated);
                }
            }
        }
        return ranks;
    }

    private static boolean matches(JSONObject account, String keyword) {
        return account.optString("name").toLowerCase(Locale.ROOT).contains(keyword)
            || account.optString("fullName").toLowerCase(Locale.ROOT).contains(keyword);
    }

    private static boolean contains(JSONArray array, long value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    private static void addAll(JSONArray into, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (!contains(into, values.getLong(i))) {
                into.put(values.getLong(i));
            }
        }
    }

    private static void removeAll(JSONArray from, JSONArray values) {
        for (int i = from.length() - 1; values != null && i >= 0; i--) {
            if (contains(values, from.optLong(i))) {
                from.remove(i);
            }
        }
    }
}
