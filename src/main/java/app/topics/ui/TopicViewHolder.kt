/*
 * Caches the child views of one topic row and fills them from a cursor row read by column index: 0
 * topic id, 1 name, 2 unread count, 3 bump type, 4 optional group name. TopicListAdapter creates
 * the holder in newView and stores it as the view tag, which bind casts back and requires.
 */
package app.topics.ui

import android.content.Context
import android.database.Cursor
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import app.main.toDisplayText

import velvitor.android.R

class TopicViewHolder(view: ViewGroup) {
    val pinImage: View = view.findViewById(R.id.pin_image)
    val nameText: TextView = view.findViewById(R.id.name_text)
    val unreadCountText: TextView = view.findViewById(R.id.unread_count_text)
    val groupNameText: TextView = view.findViewById(R.id.group_name_text)

    object TopicRowBinder {
        fun bind(view: View, context: Context, cursor: Cursor, selectedTopicId: Long) {
            val myTopicId = cursor.getLong(0)
            val bumpType = cursor.getString(3)

            // Only the row whose id equals selectedTopicId gets the selected color; all others are
            // transparent.
            view.setBackgroundResource(
                    when (myTopicId) {
                        selectedTopicId -> R.color.listItemSelectedColor
                        else -> android.R.color.transparent
                    })

            (view.tag as TopicViewHolder).apply {
                nameText.text = cursor.getString(1).toDisplayText()

                // INVISIBLE, not GONE, keeps the pin's space in the layout on rows that are not
                // pinned.
                pinImage.visibility = when ("pinned") {
                    bumpType -> View.VISIBLE
                    else -> View.INVISIBLE
                }
                // Visibility is reset first because the view may be recycled from a row that hid
                // it. A "joined" bump type wins over the group name column, and a null group name
                // hides the view.
                groupNameText.run {
                    visibility = View.VISIBLE
                    when {
                        "joined" == bumpType -> {
                            text = context.getString(R.string.label_recently_joined)
                        }
                        cursor.isNull(4) -> {
                            visibility = View.GONE
                        }
                        else -> {
                            text = cursor.getString(4)
                        }
                    }
                }
                // Counts from 1 to 99 show as digits, 100 or more show "99+", and zero or less
                // keep it hidden; for example, 250 shows "99+".
                unreadCountText.run {
                    visibility = View.GONE
                    cursor.getLong(2).let {
                        if (it > 0) {
                            visibility = View.VISIBLE
                            text = when (it < 100) {
                                true -> it.toString()
                                else -> "99+"
                            }
                        }
                    }
                }
            }
        }
    }
}
