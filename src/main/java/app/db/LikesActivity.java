/*
 * Caches pages of the likes feed for a space. TABS maps each tab kind (0 received, 1 given, 2
 * discover) to its title, empty-state message and key. saveLikedPosts flattens a page into posts,
 * every account the page mentions and one liked-at time per post. Then, in one transaction, it
 * saves accounts, topics and posts, refreshes the space's like unread state and adds one
 * likes_activity row per post for that kind. A call with cleanStale first deletes that kind's
 * earlier rows, so it replaces the list, while other calls add to it.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

import app.store.PostStore;

import account.AccountDao;

import dao.TopicDao;

import app.main.AppUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvitor.android.R;
import velvitor.android.VelvitorApp;
import core.KeyedValue;
import app.api.VelvitorApi;

public final class LikesActivity {
    /**
     * Keys are the kind numbers that saveLikedPosts stores, where 1 selects the time of the user's
     * own like.
     */
    public static final SparseArray<TabInfo> TABS;

    public static final class TabInfo {
        public final String key;
        public final int titleRes;
        public final int emptyMessageRes;

        public TabInfo(int titleRes, int emptyMessageRes, String key) {
            this.key = key;
            this.titleRes = titleRes;
            this.emptyMessageRes = emptyMessageRes;
        }
    }

    /**
     * Stores one page of liked posts for a tab kind (see TABS) and returns the raw array. An empty
     * page returns early, unless cleanStale must still clear earlier rows.
     */
    public static JSONArray saveLikedPosts(int kind, String spaceKey, JSONObject jsonResponse, boolean cleanStale) throws JSONException {
        final JSONArray jsonArray = jsonResponse.getJSONArray("likedPosts");
        final int likeCount = jsonArray.length();
        if (likeCount == 0 && !cleanStale) {
            return jsonArray;
        }
        final ArrayList<JSONObject> posts = new ArrayList<>(likeCount);
        final ArrayList accounts = new ArrayList();
        final ArrayList<KeyedValue> likedAt = new ArrayList<>();
        for (int index = 0; index < likeCount; index++) {
            final JSONObject jsonObject = jsonArray.getJSONObject(index);
            final JSONObject post = jsonObject.getJSONObject("post");
            posts.add(post);
            accounts.add(post.getJSONObject("account"));
            // The direct-message partner, when present, is saved along with the post's author.
            final JSONObject account = DirectMessageStore.getDirectMessageAccount(jsonObject);
            if (account != null) {
                accounts.add(account);
            }
            final JSONArray likes = post.getJSONArray("likes");
            // Every liker's account is saved too.
            accounts.addAll(VelvitorApi.toAccountList(likes));
            final long id = post.getLong("id");
            // Kind 1 uses the time of myLike; other kinds use the createdAt of the last entry in
            // likes. An empty likes array makes getJSONObject(-1) throw before anything is
            // written.
            if (kind == 1) {
                likedAt.add(new KeyedValue(id, jsonObject.getJSONObject("myLike").getString("createdAt")));
            } else {
                likedAt.add(new KeyedValue(id, likes.getJSONObject(likes.length() - 1).getString("createdAt")));
            }
        }
        final SQLiteDatabase writableDatabase = VelvitorApp.instance.dbHelper.getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            AccountDao.saveAccounts(writableDatabase, accounts);
            TopicDao.saveLikedPostsTopics(writableDatabase, jsonArray);
            PostStore.upsertPosts(writableDatabase, posts, false, true, -1L);
            TopicDao.updateLikesUnread(writableDatabase, spaceKey);
            if (cleanStale) {
                // The delete shares the transaction with the inserts, so a failure keeps the
                // previous rows.
                writableDatabase.execSQL("delete from likes_activity" + " where space_key = ?" + " and kind = ?", new Object[]{spaceKey, kind});
            }
            final SQLiteStatement compileStatement = writableDatabase.compileStatement("insert into likes_activity(space_key, kind, post_id, latest_liked_at)" + " values(?, ?, ?, ?)");
            for (final KeyedValue entry : likedAt) {
                // Key is the post id and value the createdAt string, as added in the loop above.
                final long longValue = (Long) entry.key;
                final long parseTime = AppUtils.parseRfc3339((String) entry.value);
                compileStatement.bindString(1, spaceKey);
                compileStatement.bindLong(2, kind);
                compileStatement.bindLong(3, longValue);
                compileStatement.bindLong(4, parseTime);
                compileStatement.executeInsert();
            }
            compileStatement.close();
            writableDatabase.setTransactionSuccessful();
        } finally {
            writableDatabase.endTransaction();
        }
        return jsonArray;
    }

    static {
        TABS = new SparseArray<>();
        TABS.put(0, new TabInfo(R.string.tab_like_received, R.string.message_tab_like_received_empty, "receive"));
        TABS.put(1, new TabInfo(R.string.tab_like_given, R.string.message_tab_like_given_empty, "give"));
        TABS.put(2, new TabInfo(R.string.tab_like_discover, R.string.message_tab_like_discover_empty, "discover"));
    }
}
