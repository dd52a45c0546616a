package velvitor.android.topic

import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import app.api.VelvitorApi
import app.main.AppUtils
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import velvitor.android.R
import velvitor.android.VelvitorApp

/**
 * Holds no state of its own; results reach the screen only through the listener, which must be the
 * TalkActivity itself.
 */
class TalkViewModel: ViewModel() {

    interface Listener {}

    @JvmField
    var listener: Listener? = null

    fun removePostsFromTag(
        topicId: Long, tagId: Long, postIds: List<Long>,
    ) {
        viewModelScope.launch {
            // The removal runs off the main thread; the result is handled back on the main thread
            // since viewModelScope dispatches there.
            val count = try {
                withContext(Dispatchers.Default) { removePosts(topicId, tagId, postIds) }
            } catch (e: Exception) {
                // A failed removal changes nothing; the error is shown like other server errors.
                (listener as TalkActivity?)?.let { AppUtils.showError(e, it, false) }
                return@launch
            }
            // If no listener is attached when the removal finishes, the result is dropped and
            // nothing is shown or reloaded.
            listener?.let { listener: Listener ->
                val activity = listener as TalkActivity
                // -1 means every message of the talk was removed
                val message = if (count == -1) {
                    activity.getString(R.string.all_messages_removed_from_talk, activity.title)
                } else {
                    activity.getString(R.string.messages_removed_from_talk, count, activity.title)
                }
                Snackbar.make(
                    activity.findViewById(R.id.talk_activity_root),
                    message,
                    Snackbar.LENGTH_SHORT
                ).apply {
                    view.setBackgroundColor(Color.BLACK)
                    view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(Color.WHITE)
                }.show()

                // Reloads the talk so removed messages disappear from the list.
                activity.loadTalk(null, 0)
            }
        }
    }

    /**
     * Removes the posts from the talk on the server, then from the local talk. Returns how many
     * were removed, or -1 when no post was left in the talk and the server deleted the talk.
     */
    private fun removePosts(topicId: Long, tagId: Long, postIds: List<Long>): Int {
        val body = JSONObject().put("postIds", JSONArray(postIds))
        val response = VelvitorApi.requestJson(
            "DELETE", "/api/v1/topics/$topicId/talks/$tagId/posts", body, VelvitorApi.jsonParser
        )
        val db = VelvitorApp.instance.dbHelper.writableDatabase
        // The answer holds the talk while it still has posts, and a null talk once it is gone.
        if (response.isNull("talk")) {
            // talk_posts rows go with the talk (ON DELETE CASCADE).
            db.execSQL("delete from talks where _id = ?", arrayOf<Any>(tagId))
            return -1
        }
        db.beginTransaction()
        try {
            for (postId in postIds) {
                db.execSQL("delete from talk_posts where talk_id = ? and post_id = ?", arrayOf<Any>(tagId, postId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return postIds.size
    }

    companion object{
        /**
         * Lets callers obtain this view model through ViewModelProvider without writing their own
         * factory.
         */
        @JvmField
        val FACTORY = viewModelFactory {
            initializer {
                TalkViewModel()
            }
        }
    }

}
