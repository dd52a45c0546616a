/*
 * Turns API responses into AppEvent values for likes, unlikes, posts and member changes. Like,
 * post and member events read everything from the response JSON; the unlike builder reads only the
 * like object and instead looks up the post's reply, attachment and talk links and its message
 * length in the local SQLite database. Any missing JSON key makes the getter throw JSONException.
 */
@file:JvmName("AppEventBuilder")

package velvitor.android.analytics

import org.json.JSONObject
import stats.PostStats
import velvitor.android.VelvitorApp

fun buildLikeUpdated(response: JSONObject, entryPointTab: AppEvent.EntryPointTab?) {
    val like = response.getJSONObject("like")
    val post = response.getJSONObject("post")
    // Booleans come from presence checks: a non-null replyTo, and non-empty attachments and talks
    // arrays; lengths are character counts of comment and message.
    AppEvent.LikeUpdated(
        AppEvent.LikeUpdated.LikeUpdatedEvent.Like,
        like.getInt("postId"),
        like.getString("comment").length,
        entryPointTab,
        !post.isNull("replyTo"),
        post.getJSONArray("attachments").length() > 0,
        post.getJSONArray("talks").length() > 0,
        post.getString("message").length
    )
}

fun buildUnlikeUpdated(response: JSONObject, entryPointTab: AppEvent.EntryPointTab?) {
    val like = response.getJSONObject("like")
    val postId = like.getInt("postId")
    val db = VelvitorApp.instance.dbHelper.readableDatabase
    // postId is bound as a string argument; the EXISTS columns come back as 0 or 1, so each is
    // tested with > 0.
    val stats = db.rawQuery("""
            SELECT
                EXISTS(SELECT 1 FROM post_replies pr WHERE pr.descendant = p._id),
                EXISTS(SELECT 1 FROM post_attachments pa WHERE pa.post_id = p._id),
                EXISTS(SELECT 1 FROM talk_posts tp WHERE tp.post_id = p._id),
                length(p.message)
                FROM posts p WHERE p._id = ?""".trimIndent(), arrayOf(postId.toLong().toString())).use {
        if (it.moveToFirst()) {
            val hasReply = it.getLong(0) > 0
            val hasAttachments = it.getLong(1) > 0
            val hasTalks = it.getLong(2) > 0
            PostStats(
                it.getInt(3),
                hasReply,
                hasAttachments,
                hasTalks
            )
        } else {
            // If the post is not in the local database, all stats default to zero or false rather
            // than failing.
            PostStats(0, false, false, false)
        }
    }

    AppEvent.LikeUpdated(
        AppEvent.LikeUpdated.LikeUpdatedEvent.Unlike,
        postId,
        like.getString("comment").length,
        entryPointTab,
        stats.hasReply,
        stats.hasAttachments,
        stats.hasTalks,
        stats.messageLength
    )
}

/** PostActivity's names for the two builders above. */
fun like(response: JSONObject, entryPointTab: AppEvent.EntryPointTab?) = buildLikeUpdated(response, entryPointTab)

fun unlike(response: JSONObject, entryPointTab: AppEvent.EntryPointTab?) = buildUnlikeUpdated(response, entryPointTab)

fun buildMessagePosted(response: JSONObject, useSendButton: Boolean) {
    val post = response.getJSONObject("post")
    AppEvent.MessagePosted(
            !post.isNull("replyTo"),
            response.getJSONArray("mentions").length() > 0,
            post.getJSONArray("attachments").length() > 0,
            post.getJSONArray("talks").length() > 0,
            !response.isNull("directMessage"),
            post.getString("message").length,
            useSendButton
    )
}

fun buildMemberUpdated(response: JSONObject, event: AppEvent.MemberUpdated.MemberUpdatedEvent) {
    val joinedAccounts = response.getJSONArray("accounts").length()
    // The total is the sum, e.g. 3 joined plus 2 inviting accounts gives 5.
    val invitingAccounts = response.getJSONArray("invitingAccounts").length()
    AppEvent.MemberUpdated(
            event,
            joinedAccounts,
            response.getJSONArray("groups").length(),
            invitingAccounts,
            joinedAccounts + invitingAccounts
    )
}
