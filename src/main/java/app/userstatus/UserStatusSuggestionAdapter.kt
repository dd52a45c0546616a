/*
 * Supplies a fixed list of preset statuses to an Android list. The list is built once in the
 * constructor from the current local time, so a lunch preset comes first only when the adapter is
 * created between 11:00 and 14:00. After construction the list never changes. Seven other presets
 * always follow in fixed order. getView fills each row with the emoji, the message and a
 * clear-time label.
 */
package app.userstatus

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.main.AppUtils
import app.post.render.MessageFormatter
import org.threeten.bp.LocalTime
import velvitor.android.R

class UserStatusSuggestionAdapter(context: Context): BaseAdapter() {
  /**
   * Assigned once in init; positions index it directly.
   */
  private val suggestions: List<UserStatusSuggestion>
  private val layoutInflater = LayoutInflater.from(context)

  init {
    val now = LocalTime.now()

    // The lunch suggestion is offered only between 11:00 and 14:00
    suggestions =
        LocalTime.of(11, 0).let { lunchBegin ->
          LocalTime.of(14, 0).let { lunchEnd ->
            if (now in lunchBegin..lunchEnd) {
              arrayOf(
                UserStatusSuggestion(
                  ":fork_and_knife:",
                  context.getString(R.string.user_status_lunch),
                  ClearTime.TimeInterval(1, 0),
                  true
                )
              )
            } else {
              // An empty array leaves only the seven fixed presets after concatenation.
              emptyArray<UserStatusSuggestion>()
            }
          }
        }.asList() + arrayOf(
        UserStatusSuggestion(
          ":dash:",
          context.getString(R.string.user_status_away),
          ClearTime.TimeInterval(1, 0),
          false
        ),
        UserStatusSuggestion(
          ":spiral_note_pad:",
          context.getString(R.string.user_status_meeting),
          ClearTime.TimeInterval(0, 30),
          true
        ),
        UserStatusSuggestion(
          ":fire:",
          context.getString(R.string.user_status_busy),
          ClearTime.TimeInterval(2, 0),
          true
        ),
        UserStatusSuggestion(
          ":train:",
          context.getString(R.string.user_status_in_transit),
          ClearTime.TimeInterval(1, 0),
          false
        ),
        UserStatusSuggestion(
          ":palm_tree:",
          context.getString(R.string.user_status_vacation),
          ClearTime.Custom(0L),
          true
        ),
        UserStatusSuggestion(
          ":face_with_thermometer:",
          context.getString(R.string.user_status_out_sick),
          ClearTime.Today,
          true
        ),
        UserStatusSuggestion(
          ":house:",
          context.getString(R.string.user_status_remote),
          ClearTime.Today,
          false
        )
      ).asList()
  }

  override fun getCount(): Int {
    return suggestions.size
  }

  /**
   * A position outside the list throws IndexOutOfBoundsException from the List.
   */
  override fun getItem(position: Int): Any {
    return suggestions[position]
  }

  /**
   * The position serves as the id, which stays stable because the list never changes.
   */
  override fun getItemId(position: Int): Long {
    return position.toLong()
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    val userStatus = getItem(position) as UserStatusSuggestion
    // A recycled row is reused as it is. Every text field is overwritten below, so no stale
    // content remains. New rows are inflated against the parent but not attached to it.
    return (convertView?: layoutInflater.inflate(R.layout.user_status_suggestion_list_item, parent, false)).let { view->
      view.findViewById<TextView>(R.id.emojiView).let { emojiView->
        emojiView.text = AppUtils.toDisplayText(MessageFormatter.toSpannable(userStatus.emoji,
          MessageFormatter.emojiSource))
      }
      view.findViewById<TextView>(R.id.messageView).let { messageView ->
        messageView.text = userStatus.message
      }
      // The clear-time text comes from label, wrapped in the same template the setting screen uses
      // for its clearAtView.
      view.findViewById<TextView>(R.id.clearAtView).let { clearAtView ->
        clearAtView.text = clearAtView.context.getString(R.string.user_status_clearat_template, label(clearAtView.context, userStatus.clearAt))
      }
      view
    }

  }
}
