/*
 * Binds cursor rows of direct-message conversations to list items. newView inflates a row and
 * caches its child views in a holder stored as the view's tag. bindView, which CursorAdapter calls
 * for every row it shows, including recycled ones, reads the current row through the DAO and fills
 * that holder. The adapter starts with a null cursor, so it shows no rows until a cursor is
 * supplied.
 */
package dm

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter
import android.widget.ImageView
import android.widget.TextView

import app.db.DirectMessageDao
import app.main.AppUtils

import velvitor.android.R
import velvitor.android.view.UserStatusView

class DirectMessageAdapter(
    context: Context,
    val directMessagesDao: DirectMessageDao
) : CursorAdapter(context, null, 0) {

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dm_list_item, parent, false)
        view.tag = DirectMessageViewHolder(view)
        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val directMessage = directMessagesDao.readDirectMessageAccount(cursor)

        val viewHolder = view.tag as DirectMessageViewHolder
        val statusImage = if (directMessage.online) R.drawable.online_white else R.drawable.offline_white
        viewHolder.statusImage.setImageResource(statusImage)
        viewHolder.fullNameText.text = directMessage.fullName

        val countView = viewHolder.unreadCountText
        // The badge is hidden first because a recycled row may still show the previous
        // conversation's count; it becomes visible again only for a positive count.
        countView.visibility = View.GONE
        val count = directMessage.unreadCount
        if (count > 0) {
            countView.visibility = View.VISIBLE
            // Counts from 1 to 99 show as digits; 100 or more show as "99+", so 250 becomes "99+".
            countView.text = if (count < 100) count.toString() else "99+"
        }

        AppUtils.loadImage(directMessage.imageUrl, viewHolder.accountImage)
        viewHolder.userStatusView.setContent(directMessage.userStatus)
    }

    /**
     * Each lookup uses !!, so a layout missing any of these ids fails when the row is inflated,
     * not later during binding.
     */
    class DirectMessageViewHolder(view: View) {
        val accountImage = view.findViewById<ImageView>(R.id.account_image)!!
        val statusImage = view.findViewById<ImageView>(R.id.status_image)!!
        val fullNameText = view.findViewById<TextView>(R.id.account_full_name_text)!!
        val userStatusView = view.findViewById<UserStatusView>(R.id.userStatusText)!!
        val unreadCountText = view.findViewById<TextView>(R.id.unread_count_text)!!

    }
}
