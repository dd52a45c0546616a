package app.api;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import android.graphics.drawable.Drawable;
import android.util.Log;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.AttachmentStore;
import app.main.AppUtils;
import app.main.Session;
import velvitor.android.VelvitorApp;
import velvitor.android.common.VelvitorApiException;

/**
 * The app's HTTP client: paths are relative to Session.getApiBaseUrl(), calls carry the session's
 * Bearer token, and failures come back as VelvitorApiException and its subclasses; a network
 * failure is rethrown as the IOException it is, undeclared. Every call blocks: run it off the
 * main thread.
 */
public final class VelvitorApi {
    public static final String SIGN_UP_URL = "https://accounts.example/signup";

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * Redirects are not followed, so a 3xx reaches checkResponse and counts as success only when
     * redirect is true. The one shared client reuses connections across calls.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();

    /** Turns a successful response into the caller's value. */
    public interface Parser<T> {
        T parse(Response response) throws JSONException;
    }

    public static final Parser<JSONObject> jsonParser = VelvitorApi::parseJson;
    /**
     * For calls whose answer body is never read.
     */
    public static final Parser<Void> ignoreResult = response -> null;

    /** Logs images that fail to load and lets Glide show its error drawable. */
    public static final RequestListener<Drawable> imageListener = new RequestListener<Drawable>() {
        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
            Log.w("VelvitorApi", "image failed: " + model, e);
            return false;
        }

        @Override
        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            return false;
        }
    };

    /** An e-mail address invited into a topic with a space role. */
    public static final class Invitation {
        public final String email;
        public final String role;

        public Invitation(String email, String role) {
            this.email = email;
            this.role = role;
        }
    }

    /** A member removal: the account id, and whether its space invitation is cancelled too. */
    public static final class MemberRemoval {
        public final int accountId;
        public final boolean cancelSpaceInvitation;

        public MemberRemoval(int accountId, boolean cancelSpaceInvitation) {
            this.accountId = accountId;
            this.cancelSpaceInvitation = cancelSpaceInvitation;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable e) throws E {
        // The cast is erased, so the original exception is thrown unchanged. The RuntimeException
        // return type lets callers write "throw sneaky(e)" so the compiler treats the branch as
        // ending.
        throw (E) e;
    }

    /** A GET answered from the server, or "not modified" when the stored ETag still holds. */
    public static final class ApiResult {
        private final JSONObject body;

        ApiResult(JSONObject body) {
            this.body = body;
        }

        /**
         * Only a 304 gives a null body. An empty successful body parses to {}.
         */
        public boolean isNotModified() {
            return body == null;
        }

        public JSONObject getBody() {
            return body;
        }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(VelvitorApp.instance);
    }

    /**
     * Renews the access token with the refresh token once it has expired. One thread renews; the
     * others wait on the session's latches until it is done.
     */
    public static void refreshTokenIfExpired() {
        SharedPreferences pref = prefs();
        String refreshToken = pref.getString("refresh_token", "");
        // An empty refresh token means there is nothing to renew with. expires defaults to 0, so a
        // missing expiry counts as expired. Both times are epoch milliseconds.
        if (refreshToken.isEmpty() || System.currentTimeMillis() < pref.getLong("expires", 0)) {
            return;
        }
        Session session = VelvitorApp.instance.session;
        CountDownLatch latch = null;
        // Check and set happen under the session lock, so exactly one thread becomes the renewer.
        synchronized (session) {
            if (session.active.get()) {
                latch = new CountDownLatch(1);
                session.pendingLatches.add(latch);
            } else {
                session.active.set(true);
            }
        }
        // Waiters return without knowing whether the renewal succeeded and use whatever token is
        // stored. An interrupt ends the wait early and restores the interrupt flag.
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        try {
            requestToken("grant_type=refresh_token&refresh_token=" + refreshToken, null, true);
        } finally {
            synchronized (session) {
                session.cancelPending();
            }
        }
    }

    /** Exchanges a sign-in form (an authorization code) for tokens and stores them. */
    public static void requestAccessToken(String form, Map<String, String> headers) {
        requestToken(form, headers, false);
    }

    private static void requestToken(String form, Map<String, String> headers, boolean isRefresh) {
        String url = AppUtils.getAccountBaseUrl() + "/oauth2/token";
        // form must already be URL-encoded; it is sent as given.
        RequestBody body = RequestBody.create(form, MediaType.get("application/x-www-form-urlencoded"));
        Request.Builder builder = new Request.Builder().url(url).post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            // Only a refresh treats 400 as the session ending. A sign-in's 400 falls through to
            // the generic VelvitorApiException.
            if (isRefresh && response.code() == 400) {
                // A refused refresh token ends the session: the user has to sign in again.
                throw new VelvitorApiException.AuthenticationException(400, "invalid_grant", "The session has ended.");
            }
            checkResponse(response, "POST", url, false);
            // Tokens are stored only after checkResponse has passed.
            VelvitorApp.instance.session.saveTokens(parseJson(response), isRefresh);
        } catch (IOException | JSONException e) {
            // Callers see IOException and JSONException without declaring them.
            throw sneaky(e);
        }
    }

    public static Response execute(String method, String path, boolean auth, Map<String, String> headers, RequestBody body) {
        Request.Builder builder = new Request.Builder().url(VelvitorApp.instance.session.getApiBaseUrl() + path);
        // OkHttp rejects POST and PUT without a body, so an empty one is supplied. GET callers
        // must pass null, since OkHttp rejects a body on GET.
        if (body == null && (method.equals("POST") || method.equals("PUT"))) {
            body = RequestBody.create(new byte[0]);
        }
        builder.method(method, body);
        if (auth) {
            // The token is read per call, so a refresh done just before is picked up.
            builder.header("Authorization", "Bearer " + VelvitorApp.instance.session.getAccessToken());
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces, so a caller's header can override Authorization.
                builder.header(header.getKey(), header.getValue());
            }
        }
        try {
            // The response is returned open, and the caller must close it.
            return client.newCall(builder.build()).execute();
        } catch (IOException e) {
            throw sneaky(e);
        }
    }

    /**
     * Consumes the body. Any read or parse failure gives {}, so checkResponse falls back to its
     * defaults.
     */
    private static JSONObject errorBody(Response response) {
        try {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Returns when the response succeeded (or redirected, when the caller follows redirects
     * itself); otherwise throws the exception that AppUtils.handleApiError tells apart.
     */
    public static void checkResponse(Response response, String method, String path, boolean redirect) {
        int code = response.code();
        // 304 passes for getWithEtag. With redirect, 300 to 399 pass too.
        if (response.isSuccessful() || code == 304 || (redirect && code >= 300 && code < 400)) {
            return;
        }
        JSONObject json = errorBody(response);
        String error = json.optString("error", null);
        // Without a message the text is method and path, such as "GET /api/v1/topics/5".
        String message = json.optString("message", method + " " + path);
        switch (code) {
            case 401:
                throw new VelvitorApiException.AuthenticationException(code, error, message);
            case 403:
                // Unknown 403 error codes become a plain AccessDeniedException.
                if ("space_disabled".equals(error)) {
                    throw new VelvitorApiException.SpaceDisabledException(code, error, message, json.optString("spaceKey"), json.optString("spaceName"));
                }
                if ("ip_access_denied".equals(error)) {
                    throw new VelvitorApiException.IPAccessDeniedException(code, error, message, json.optString("ipAddress"));
                }
                if ("account_deactivated".equals(error)) {
                    throw new VelvitorApiException.DeactivatedAccountException(code, error, message, json.optString("accountName"), json.optString("accountEmail"));
                }
                throw new VelvitorApiException.AccessDeniedException(code, error, message);
            case 410:
                throw new VelvitorApiException.ServiceEndedException(code, error, message);
            case 503:
                throw new VelvitorApiException.UnderMaintenanceException(code, error, message);
            default:
                throw new VelvitorApiException(code, error, message);
        }
    }

    public static JSONObject parseJson(Response response) throws JSONException {
        String body;
        try {
            body = response.body().string();
        } catch (IOException e) {
            throw sneaky(e);
        }
        // A body can be read only once. An empty one, as with 204, parses as {}.
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    public static JSONObject getJson(String path) throws JSONException {
        return request("GET", path, null, jsonParser);
    }

    /** Sends a JSON body (or none) and parses the answer with the given parser. */
    public static <T> T requestJson(String method, String path, JSONObject body, Parser<T> parser) throws JSONException {
        // A null body sends none. For POST and PUT, execute then adds an empty one.
        return request(method, path, body == null ? null : RequestBody.create(body.toString(), JSON), parser);
    }

    /** An authenticated request, checked, whose answer the given parser reads. */
    private static <T> T request(String method, String path, RequestBody body, Parser<T> parser) throws JSONException {
        // Renews an expired token first. A 401 is thrown, not retried.
        refreshTokenIfExpired();
        try (Response response = execute(method, path, true, null, body)) {
            checkResponse(response, method, path, false);
            return parser.parse(response);
        }
    }

    /** An authenticated request whose answer only has to be a success. */
    private static void send(String method, String path, RequestBody body) {
        refreshTokenIfExpired();
        try (Response response = execute(method, path, true, null, body)) {
            checkResponse(response, method, path, false);
        }
    }

    /**
     * A GET that sends the ETag stored for the path; a 304 gives a not-modified result, anything
     * else stores the new ETag.
     */
    public static ApiResult getWithEtag(String path) {
        refreshTokenIfExpired();
        SQLiteDatabase db = VelvitorApp.instance.dbHelper.getWritableDatabase();
        String etag = null;
        // ETags are keyed by path alone, not by base URL.
        try (Cursor cursor = db.rawQuery("select etag from etags where url = ?", new String[]{path})) {
            if (cursor.moveToFirst()) {
                etag = cursor.getString(0);
            }
        }
        // Map.of rejects null values, hence the branch.
        try (Response response = execute("GET", path, true, etag == null ? null : Map.of("If-None-Match", etag), null)) {
            checkResponse(response, "GET", path, false);
            if (response.code() == 304) {
                return new ApiResult(null);
            }
            // Parsed before the ETag is written, so an unparsable body throws and keeps the old
            // ETag.
            JSONObject body = parseJsonQuietly(response);
            String newEtag = response.header("ETag");
            // Without a new ETag the old one is deleted, so the next GET is sent unconditionally.
            if (newEtag == null) {
                db.execSQL("delete from etags where url = ?", new Object[]{path});
            } else {
                db.execSQL("insert or replace into etags(url, etag) values (?, ?)", new Object[]{path, newEtag});
            }
            return new ApiResult(body);
        }
    }

    /**
     * For callers that do not declare JSONException.
     */
    private static JSONObject parseJsonQuietly(Response response) {
        try {
            return parseJson(response);
        } catch (JSONException e) {
            throw sneaky(e);
        }
    }

    /** A plain authenticated GET, without the ETag. */
    public static ApiResult get(String path) {
        refreshTokenIfExpired();
        try (Response response = execute("GET", path, true, null, null)) {
            checkResponse(response, "GET", path, false);
            return new ApiResult(parseJsonQuietly(response));
        }
    }

    /** A page of a topic's posts starting at fromId: the newer ones when forward, else the older. */
    public static JSONObject getTopicPosts(long topicId, long fromId, boolean forward) throws JSONException {
        return getJson("/api/v1/topics/" + topicId + "?from=" + fromId + "&direction=" + (forward ? "forward" : "backward"));
    }

    public static JSONObject likePost(long topicId, long postId) throws JSONException {
        return requestJson("POST", "/api/v1/topics/" + topicId + "/posts/" + postId + "/like", null, jsonParser);
    }

    public static JSONObject unlikePost(long topicId, long postId) throws JSONException {
        return requestJson("DELETE", "/api/v1/topics/" + topicId + "/posts/" + postId + "/like", null, jsonParser);
    }

    /** Stores on the server how far I have read a topic. */
    public static void saveBookmark(Long topicId, Long postId) {
        // String.valueOf turns a null id into the text "null", which is sent as such.
        send("POST", "/api/v1/bookmarks/save",
            new FormBody.Builder().add("topicId", String.valueOf(topicId)).add("postId", String.valueOf(postId)).build());
    }

    public static void markMentionRead(long mentionId) {
        send("PUT", "/api/v1/mentions/" + mentionId, null);
    }

    /** A page (100 from offset) of the space's accounts I can talk to whose names match q. */
    public static JSONObject searchFriends(int offset, String spaceKey, String q) throws JSONException {
        // A null q is sent as "". The next page starts at offset + 100.
        JSONObject body = new JSONObject().put("q", q == null ? "" : q).put("offset", offset).put("count", 100);
        return requestJson("POST", "/api/v5/spaces/" + spaceKey + "/search/friends", body, jsonParser);
    }

    /** Uploads a file for a post in the topic; the answer holds its fileKey. */
    public static JSONObject uploadAttachment(long topicId, String fileName, InputStream in) throws IOException, JSONException {
        // Reads the whole stream into memory before sending. The stream is not closed here.
        RequestBody file = RequestBody.create(Okio.buffer(Okio.source(in)).readByteArray(), MediaType.parse("application/octet-stream"));
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, file).build();
        return request("POST", "/api/v1/topics/" + topicId + "/attachments", body, jsonParser);
    }

    /** The JSON of a new post: its message, what it replies to, its uploaded files and talks. */
    public static JSONObject buildPostBody(String message, long replyTo, List<String> fileKeys, Collection<Long> talkIds) throws JSONException {
        JSONObject post = new JSONObject().put("message", message);
        // Any value below 0, such as -1, means no reply. 0 is sent.
        if (replyTo > -1) {
            post.put("replyTo", replyTo);
        }
        // Null lists are sent as [] rather than left out.
        post.put("fileKeys", new JSONArray(fileKeys == null ? new ArrayList<String>() : fileKeys));
        post.put("talkIds", new JSONArray(talkIds == null ? new ArrayList<Long>() : talkIds));
        return post;
    }

    /** Adds the accounts, groups and e-mail invitations to add to a topic's member request. */
    public static void putInvitationChanges(JSONObject request, Collection<Integer> accountIds, Collection<Long> groupIds, List<Invitation> invitations) throws JSONException {
        // Empty collections leave their key out. None of the three may be null.
        if (!accountIds.isEmpty()) {
            request.put("addAccountIds", new JSONArray(accountIds));
        }
        if (!groupIds.isEmpty()) {
            request.put("addGroupIds", new JSONArray(groupIds));
        }
        if (!invitations.isEmpty()) {
            JSONArray array = new JSONArray();
            for (Invitation invitation : invitations) {
                array.put(new JSONObject().put("email", invitation.email).put("role", invitation.role));
            }
            request.put("invitations", array);
        }
    }

    public static List<JSONObject> toJsonObjectList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    /** The "account" object of each element. */
    public static List<JSONObject> toAccountList(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            // An element without an "account" object throws JSONException.
            list.add(array.getJSONObject(i).getJSONObject("account"));
        }
        return list;
    }

    /** The web page of a post, as shared outside the app. */
    public static String postUrl(long topicId, long postId) {
        return VelvitorApp.instance.session.getApiBaseUrl() + "/topics/" + topicId + "/posts/" + postId;
    }

    public static String talkUrl(long topicId, long talkId) {
        return VelvitorApp.instance.session.getApiBaseUrl() + "/topics/" + topicId + "/talks/" + talkId;
    }

    /** An attachment URL that Glide loads with my Bearer token. */
    public static GlideUrl buildGlideUrl(String url) {
        // The token is captured now, so a URL built before a refresh carries the old token.
        return new GlideUrl(url, new LazyHeaders.Builder()
            .addHeader("Authorization", "Bearer " + VelvitorApp.instance.session.getAccessToken()).build());
    }

    /** The attachment's thumbnail as a quick first picture, or null when it has none. */
    public static RequestBuilder<Drawable> loadThumbnail(RequestManager manager, AttachmentStore.Attachment attachment, AttachmentStore.Thumbnail thumbnail) {
        if (thumbnail == null) {
            return null;
        }
        // Appends "?type=", so attachment.url must not already hold a query.
        return manager.asDrawable().load(buildGlideUrl(attachment.url + "?type=" + thumbnail.type));
    }

    /** Registers this device's push token for my account. */
    public static void registerDevice(String token) {
        send("POST", "/api/v1/devices/android", new FormBody.Builder().add("token", token).build());
    }
}
