/*
 * Binds spaces to RecyclerView rows showing each space's name and image, adding the constructor
 * padding to both sides of every new row. Callers set spaces, filterMode and scheduleState
 * directly, and nothing here calls notify, so changes show only after the caller triggers a
 * rebind. A click reports the space at the holder's current position to selectedFunc.
 */
package app.space.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.api.AppRequestManager
import app.api.TimeUtils
import app.api.VelvitorApi
import app.chat.model.Space
import app.model.NotificationSettings
import callback.ResultCallback

import velvitor.android.R

import java.text.SimpleDateFormat
import java.util.Date

class SpaceListAdapter(
    val glideRequest: AppRequestManager,
    val padding: Int,
    val selectedFunc: ResultCallback<Space>
) : RecyclerView.Adapter<SpaceListAdapter.SpaceViewHolder>() {

    var spaces: List<Space> = emptyList()

    /**
     * Only "MY_TOPICS", "ALL" and "DM_MENTIONS" are matched; any other value, including the
     * default "NONE", hides every dot.
     */
    var filterMode: String = "NONE"

    /**
     * Null means no schedule is known, and it is then treated as outside quiet hours.
     */
    var scheduleState: NotificationSettings? = null

    override fun getItemCount(): Int {
        return spaces.size
    }

    override fun onBindViewHolder(holder: SpaceViewHolder, position: Int) {
        val space = spaces[position]
        holder.nameText.run {
            text = space.name
        }
        glideRequest.loadDrawable(space.imageUrl)
            .listener(VelvitorApi.imageListener)
            .into(holder.image)
        holder.nameText.requestLayout()
        // The dot shows only when the space matches the current filter and neither the
        // user's status nor the do-not-disturb schedule suppresses it.
        holder.dot.visibility = if (!isFilterOn(space) || isMutedByUserStatus(space) || isInDoNotDisturbTime(scheduleState)) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * && binds tighter than ||, so each mode is paired only with its own flag group; ALL also
     * counts unread topics.
     */
    private fun isFilterOn(space: Space) =
        filterMode == "MY_TOPICS" && (space.hasUnreadMyTopics || space.hasDirectMessage || space.hasMention) ||
            filterMode == "ALL" && (space.hasUnreadTopics || space.hasUnreadMyTopics || space.hasDirectMessage || space.hasMention) ||
            filterMode == "DM_MENTIONS" && (space.hasDirectMessage || space.hasMention)

    /**
     * A status with no clear time stays active; otherwise it is active until userStatusClearAt in
     * epoch milliseconds. Either way it mutes only if userStatusNotificationDisabled is set, so a
     * clear time 1000 ms ahead with notifications disabled gives true.
     */
    private fun isMutedByUserStatus(space: Space) =
        (space.userStatusClearAt == null || System.currentTimeMillis() < space.userStatusClearAt!!) && space.userStatusNotificationDisabled

    /**
     * Any null along the settings chain yields false; otherwise the current local time, formatted
     * as HH:mm such as "23:15", is checked against the enabled window's start and end.
     */
    private fun isInDoNotDisturbTime(scheduleState: NotificationSettings?) =
        scheduleState?.doNotDisturb?.value?.scheduled?.value?.let {
            it.enabled && TimeUtils.isInRange(it.start, it.end, SimpleDateFormat("HH:mm").format(Date()))
        } ?: false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpaceViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.space_list_item, parent, false)

        // The padding is added to the layout's own left and right padding, not put in its place.
        view.setPadding(
                view.paddingLeft + padding,
                view.paddingTop,
                view.paddingRight + padding,
                view.paddingBottom)

        val holder = SpaceViewHolder(view)
        // The position is read at click time because the holder is reused for other rows.
        view.setOnClickListener { selectedFunc.accept(spaces[holder.adapterPosition]) }
        return holder
    }

    class SpaceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.space_name_text)
        val image: ImageView = view.findViewById(R.id.space_image)
        val dot: View = view.findViewById(R.id.dot)
    }
}
