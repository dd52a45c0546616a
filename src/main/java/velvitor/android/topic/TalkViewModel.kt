package velvitor.android.topic

import android.graphics.Color
import android.widget.TextView
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import callback.ActivityListener
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import velvitor.android.R

/**
 * Holds no state of its own; results reach the screen only through the listener, which must also
 * be an ActivityListener whose activity is a TalkActivity.
 */
class TalkViewModel: ViewModel() {

    interface Listener {}

    var listener: Listener? = null

    fun removePostsFromTag(
        topicId: Long, tagId: Long, postIds: List<Long>,
    ) {
        viewModelScope.launch {
            // The removal runs off the main thread; the result is handled back on the main thread
            // since viewModelScope dispatches there.
            val count = withContext(Dispatchers.Default) { removePosts(topicId, tagId, postIds) }
            // If no listener is attached when the removal finishes, the result is dropped and
            // nothing is shown or reloaded.
            listener?.let { listener: Listener ->
                val activity = (listener as ActivityListener).activity as TalkActivity
                // -1 means every message of the talk was removed
                val message = if (count == -1) {
                    activity.getString(R.string.all_messages_removed_from_talk, activity.talkName)
                } else {
                    activity.getString(R.string.messages_removed_from_talk, count, activity.talkName)
                }
                Snackbar.h(
                    activity.findViewById(R.id.talk_activity_root),
                    message
                ).apply {
                    view.setBackgroundColor(Color.BLACK)
                    view.findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(Color.WHITE)
                }.i()

                // Reloads the talk so removed messages disappear from the list.
                activity.loadTalk(null, 0)
            }
        }
    }

    companion object{
        /**
         * Lets callers obtain this view model through ViewModelProvider without writing their own
         * factory.
         */
        val FACTORY = viewModelFactory {
            initializer {
                TalkViewModel()
            }
        }
    }

}
