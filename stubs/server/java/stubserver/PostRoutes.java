package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stub server's routes for one post: its thread, likes, edits and deletes, the profile dialog,
 * attachment files and the images the seed's imageUrls point at.
 *
 * <p>Posts are kept as TopicRoutes keeps them (s.posts, likes in s.likes, files in its "uploads").
 * Only a post's author may edit or delete it (a bot's post also anyone but a guest, as the app
 * decides). Images are made on the fly: a small PNG in a colour of the name, or an SVG.
 */
final class PostRoutes {
    /** The thumbnail types the server makes of an image file: name, longest side. */
    static final Map<String, Integer> THUMBNAILS = Map.of("small", 160);

    PostRoutes(StubServer s) {
        String post = "/api/v1/topics/(\\d+)/posts/(\\d+)";
        s.route("GET", post, true, r -> {
            JSONObject p = post(s, r);
            if (p == null) {
                return notFound();
            }
            JSONObject topic = s.topics.get(p.getLong("topicId"));
            List<JSONObject> thread = new ArrayList<>();
            for (JSONObject other : s.posts.values()) {
                if (other != p && (isAncestor(s, other, p) || isAncestor(s, p, other))) {
                    thread.add(other);
                }
            }
            thread.sort((a, b) -> Long.compare(a.optLong("id"), b.optLong("id")));
            JSONArray replies = new JSONArray();
            for (JSONObject other : thread) {
                replies.put(TopicRoutes.postJson(s, other, me(s, r)));
            }
            JSONObject answer = new JSONObject().put("topic", TopicRoutes.topicJson(s, topic))
                .put("mySpace", TopicRoutes.mySpace(s, topic.getString("spaceKey")))
                .put("post", TopicRoutes.postJson(s, p, me(s, r))).put("replies", replies);
            if (topic.has("dm")) {
                answer.put("directMessage", new JSONObject().put("account", s.accountsById.get(partnerId(topic, me(s, r)))));
            }
            return answer;
        });
        s.route("PUT", post, true, r -> {
            JSONObject p = post(s, r);
            if (p == null) {
                return notFound();
            }
            if (!mayChange(s, p, me(s, r))) {
                return new StubServer.Resp(403, StubServer.error("forbidden", "Only the author may edit this post."));
            }
            String message = r.form().get("message");
            if (message == null || message.trim().isEmpty()) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "A post needs a message."));
            }
            p.put("message", message).put("updatedAt", StubServer.now());
            return new JSONObject().put("post", TopicRoutes.postJson(s, p, me(s, r)));
        });
        s.route("DELETE", post, true, r -> {
            JSONObject p = post(s, r);
            if (p == null) {
                return notFound();
            }
            if (!mayChange(s, p, me(s, r))) {
                return new StubServer.Resp(403, StubServer.error("forbidden", "Only the author may delete this post."));
            }
            long id = p.getLong("id");
            s.posts.remove(id);
            s.likes.values().removeIf(like -> like.optLong("postId") == id);
            for (Iterator<JSONObject> it = s.talks.values().iterator(); it.hasNext(); ) {
                JSONObject talk = it.next();
                JSONArray ids = talk.getJSONArray("postIds");
                for (int i = ids.length() - 1; i >= 0; i--) {
                    if (ids.getLong(i) == id) {
                        ids.remove(i);
                    }
                }
                if (ids.length() == 0) {
                    it.remove();
                }
            }
            return new JSONObject();
        });
        s.route("POST", post + "/like", true, r -> {
            JSONObject p = post(s, r);
            if (p == null) {
                return notFound();
            }
            if (myLike(s, p, me(s, r)) != null) {
                return new StubServer.Resp(400, StubServer.error("already_liked", "You already like this post."));
            }
            JSONObject like = new JSONObject().put("id", s.nextId()).put("postId", p.getLong("id"))
                .put("accountId", me(s, r)).put("comment", "").put("createdAt", StubServer.now());
            s.likes.put(like.getLong("id"), like);
            return new JSONObject().put("like", likeJson(s, like)).put("post", TopicRoutes.postJson(s, p, me(s, r)));
        });
        s.route("DELETE", post + "/like", true, r -> {
            JSONObject p = post(s, r);
            JSONObject like = p == null ? null : myLike(s, p, me(s, r));
            if (like == null) {
                return notFound();
            }
            s.likes.remove(like.getLong("id"));
            return new JSONObject().put("like", likeJson(s, like)).put("post", TopicRoutes.postJson(s, p, me(s, r)));
        });

        s.route("GET", "/api/v2/spaces/([^/]+)/profile", true, r -> {
            JSONObject space = s.spaces.get(r.group(1));
            JSONObject account = null;
            for (JSONObject a : s.accountsById.values()) {
                if (a.getString("name").equals(r.query.get("accountName")) || a.getString("nulabId").equals(r.query.get("nulabId"))) {
                    account = a;
                }
            }
            if (space == null || account == null || !member(space, me(s, r)) || !member(space, account.getInt("id"))) {
                return new StubServer.Resp(404, StubServer.error("not_found", "No such account in the space."));
            }
            int id = account.getInt("id");
            return new JSONObject().put("account", new JSONObject(account.toString()).put("mailAddress", account.getString("email")))
                .put("online", id == me(s, r) || TopicRoutes.online(s).contains(id))
                .put("userStatus", StatusRoutes.userStatus(s, space.getString("key"), id));
        });

        // Files: an attachment only with a valid token (the route checks it), the thumbnail by ?type=.
        s.route("GET", post + "/attachments/([^/]+)", true, r -> {
            JSONObject p = post(s, r);
            JSONObject file = TopicRoutes.uploads(s).get(r.group(3));
            if (file == null || p == null || !listed(p.optJSONArray("fileKeys"), r.group(3))) {
                return notFound();
            }
            String type = r.query.get("type");
            if (type == null) {
                return file(file.getString("contentType"), (byte[]) file.opt("bytes"));
            }
            if (!THUMBNAILS.containsKey(type) || thumbnails(file).length() == 0) {
                return new StubServer.Resp(400, StubServer.error("invalid_request", "No such thumbnail."));
            }
            int[] size = thumbnailSize(file, THUMBNAILS.get(type));
            return file("image/png", scaled((byte[]) file.opt("bytes"), size[0], size[1]));
        });
        s.route("GET", "/images/(account|space)/([^/]+)", false, r -> file("image/png", png(48, 48, r.group(2))));
    }

    // ---- files ----

    /** The seed's files (seed.json "uploads": fileKey -> {fileName, contentType, width and height or text}), their bytes made here. */
    static Map<String, JSONObject> seedUploads(StubServer s) {
        Map<String, JSONObject> uploads = new HashMap<>();
        JSONObject seeded = s.seed.optJSONObject("uploads");
        try {
            for (Iterator<String> it = seeded == null ? List.<String>of().iterator() : seeded.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject file = new JSONObject(seeded.getJSONObject(key).toString()).put("fileKey", key);
                String type = file.getString("contentType");
                int width = file.optInt("width");
                int height = file.optInt("height");
                String name = file.getString("fileName");
                byte[] bytes = type.equals("image/png") ? png(width, height, name)
                    : name.endsWith(".svg") ? svg(width, height, name) : file.optString("text").getBytes(StandardCharsets.UTF_8);
                uploads.put(key, file.put("bytes", bytes).put("fileSize", bytes.length));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("seed.json uploads", e);
        }
        return uploads;
    }

    /** The thumbnails of a file as a post lists them: [{type, width, height}] for a PNG image, else none. */
    static JSONArray thumbnails(JSONObject file) throws JSONException {
        JSONArray thumbnails = new JSONArray();
        byte[] bytes = (byte[]) file.opt("bytes");
        if (bytes != null && bytes.length > 24 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            for (Map.Entry<String, Integer> type : THUMBNAILS.entrySet()) {
                int[] size = thumbnailSize(file, type.getValue());
                thumbnails.put(new JSONObject().put("type", type.getKey()).put("width", size[0]).put("height", size[1]));
            }
        }
        return thumbnails;
    }

    /** The size of a PNG (from its header) scaled down so that its longest side is `longest`. */
    private static int[] thumbnailSize(JSONObject file, int longest) {
        ByteBuffer header = ByteBuffer.wrap((byte[]) file.opt("bytes"), 16, 8);
        int width = header.getInt();
        int height = header.getInt();
        float scale = Math.min(1f, longest / (float) Math.max(width, height));
        return new int[]{Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale))};
    }

    /** A PNG of the size in one colour taken from the name, with a darker band across the middle. */
    static byte[] png(int width, int height, String name) {
        int rgb = 0x404040 | (name.hashCode() & 0xbfbfbf);
        return png(width, height, (x, y) -> Math.abs(y - height / 2) < height / 6 ? (rgb >> 1) & 0x7f7f7f : rgb);
    }

    /** The image scaled down to the size (nearest pixel). */
    private static byte[] scaled(byte[] image, int width, int height) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
            return png(width, height, (x, y) -> source.getRGB(x * source.getWidth() / width, y * source.getHeight() / height));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG (8-bit RGB) of the size whose pixels the function gives. */
    private static byte[] png(int width, int height, IntBinaryOperator rgbAt) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                int c = rgbAt.applyAsInt(x, y);
                raw.write(c >> 16);
                raw.write(c >> 8);
                raw.write(c);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(zipped)) {
            raw.writeTo(out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        png.writeBytes(typeBytes);
        png.writeBytes(data);
        png.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** An SVG of the size: a circle in a colour taken from the name. */
    static byte[] svg(int width, int height, String name) {
        String colour = String.format("#%06x", 0x404040 | (name.hashCode() & 0xbfbfbf));
        return ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + width + "\" height=\"" + height + "\" viewBox=\"0 0 "
            + width + " " + height + "\"><circle cx=\"" + width / 2 + "\" cy=\"" + height / 2 + "\" r=\""
            + Math.min(width, height) / 2 + "\" fill=\"" + colour + "\"/></svg>").getBytes(StandardCharsets.UTF_8);
    }

    private static StubServer.Resp file(String contentType, byte[] bytes) {
        return new StubServer.Resp(200, bytes).header("Content-Type", contentType);
    }

    // ---- state ----

    private static int me(StubServer s, StubServer.Req r) {
        return s.accessTokens.get(r.bearer);
    }

    /** The post of the path (topic, post), when I may see its topic. */
    private static JSONObject post(StubServer s, StubServer.Req r) throws JSONException {
        JSONObject topic = s.topics.get(Long.parseLong(r.group(1)));
        JSONObject post = s.posts.get(Long.parseLong(r.group(2)));
        if (topic == null || post == null || post.getLong("topicId") != topic.getLong("id")
                || !member(topic, me(s, r)) && (topic.has("dm") || !member(s.spaces.get(topic.getString("spaceKey")), me(s, r)))) {
            return null;
        }
        return post;
    }

    private static boolean listed(JSONArray keys, String key) {
        for (int i = 0; keys != null && i < keys.length(); i++) {
            if (key.equals(keys.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean member(JSONObject o, int accountId) throws JSONException {
        return TopicRoutes.idSet(o.getJSONArray("members")).contains((long) accountId);
    }

    /** Whether `post` replies, directly or further up, to `ancestor`. */
    private static boolean isAncestor(StubServer s, JSONObject ancestor, JSONObject post) throws JSONException {
        for (JSONObject p = post; p != null && p.has("replyTo"); ) {
            p = s.posts.get(p.getLong("replyTo"));
            if (p == ancestor) {
                return true;
            }
        }
        return false;
    }

    /** The author, or anyone but a guest for a bot's post (the app's own rule for editing). */
    private static boolean mayChange(StubServer s, JSONObject post, int me) throws JSONException {
        String space = s.topics.get(post.getLong("topicId")).getString("spaceKey");
        return post.getInt("accountId") == me
            || s.accountsById.get(post.getInt("accountId")).getString("name").endsWith("+") && !"GUEST".equals(s.spaces.get(space).getString("myRole"));
    }

    private static JSONObject myLike(StubServer s, JSONObject post, int me) {
        for (JSONObject like : s.likes.values()) {
            if (like.optLong("postId") == post.optLong("id") && like.optInt("accountId") == me) {
                return like;
            }
        }
        return null;
    }

    private static JSONObject likeJson(StubServer s, JSONObject like) throws JSONException {
        return new JSONObject().put("id", like.getLong("id")).put("postId", like.getLong("postId"))
            .put("account", s.accountsById.get(like.getInt("accountId"))).put("comment", like.optString("comment", ""))
            .put("createdAt", like.getString("createdAt"));
    }

    private static int partnerId(JSONObject topic, int me) throws JSONException {
        JSONArray dm = topic.getJSONArray("dm");
        return dm.getInt(0) == me ? dm.getInt(1) : dm.getInt(0);
    }

    private static StubServer.Resp notFound() {
        return new StubServer.Resp(404, StubServer.error("not_found", "No such post."));
    }
}
