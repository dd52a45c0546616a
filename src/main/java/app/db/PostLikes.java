/*
 * Tracks likes in the local post_likes table and sends the user's like to the server. addLike
 * writes the like locally with Long.MAX_VALUE as a placeholder _id. sendLike then calls the API,
 * records an analytics event and replaces the placeholder with the like id from the response.
 * removeLike changes only the local row. Reads go through isPostLikedByMe and getLikerImageUrls.
 */
package app.db;

import android.database.Cursor;

import app.api.VelvitorApi;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.CursorUtils;
import velvitor.android.VelvitorApp;
import velvitor.android.analytics.AppEvent;
import velvitor.android.analytics.AppEventBuilder;

public final class PostLikes {
    public static ArrayList getLikerImageUrls(long postId) {
        // Highest _id first, so a pending like with the placeholder id comes before all others.
        Cursor rawQuery = VelvitorApp.instance.dbHelper.getReadableDatabase().rawQuery("select a.image_url from post_likes l" + " inner join accounts a on a._id = l.account_id" + " where l.post_id = ?" + " order by l._id desc", new String[]{Long.toString(postId)});
        ArrayList arrayList = new ArrayList();
        while (rawQuery.moveToNext()) {
            arrayList.add(rawQuery.getString(0));
        }
        rawQuery.close();
        return arrayList;
    }

    public static boolean isPostLikedByMe(long postId) {
        // exists() yields 1 or 0, so this is true only when the user's account has a like row for
        // the post.
        return CursorUtils.queryInt(VelvitorApp.instance.dbHelper.getReadableDatabase(), "select exists(select * from post_likes where post_id = ? and account_id = ?)", new String[]{Long.toString(postId), Long.toString((long) AccountStore.getMyAccountId())}) == 1;
    }

    public static void addLike(long postId) {
        // Temporary id until the server-assigned like id is stored by sendLike.
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("insert or replace into post_likes(_id, post_id, account_id, comment) values(?, ?, ?, '')", new Object[]{Long.MAX_VALUE, Long.valueOf(postId), Integer.valueOf(AccountStore.getMyAccountId())});
    }

    public static void sendLike(long topicId, long postId, AppEvent.EntryPointTab entryPointTab) throws JSONException {
        // If the request or JSON parsing fails, this throws before the local row changes, and the
        // placeholder id stays.
        JSONObject likePost = VelvitorApi.likePost(topicId, postId);
        AppEventBuilder.buildLikeUpdated(likePost, entryPointTab);
        // Matched by post and account, so the placeholder row takes the server id. If that row was
        // removed in the meantime, nothing changes.
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("update post_likes set _id = ?" + " where post_id = ?" + " and account_id = ?", new Object[]{Long.valueOf(likePost.getJSONObject("like").getLong("id")), Long.valueOf(postId), Integer.valueOf(AccountStore.getMyAccountId())});
    }

    public static void removeLike(long postId) {
        VelvitorApp.instance.dbHelper.getWritableDatabase().execSQL("delete from post_likes where post_id = ? and account_id = ?", new Object[]{Long.valueOf(postId), Integer.valueOf(AccountStore.getMyAccountId())});
    }
}
