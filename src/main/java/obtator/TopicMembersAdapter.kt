/*
 * Binds cursor rows of a topic's member accounts to list items. newView inflates a row and keeps
 * its child views in a MemberViewHolder set as the view's tag. bindView turns the current cursor
 * row into a member through the DAO and fills that holder. Like any CursorAdapter created with a
 * null cursor, it shows no rows until a cursor is supplied.
 */
package obtator

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cursoradapter.widget.CursorAdapter

import app.db.TopicAccountDao
import app.main.AppUtils

import velvitor.android.R
import velvitor.android.view.UserStatusView

class TopicMembersAdapter(
    context: Context,
    val repository: TopicAccountDao
) : CursorAdapter(context, null, 0) {

    override fun newView(context: Context, cursor: Cursor?, parent: ViewGroup): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.topic_members_list_item, parent, false)
        view.tag = MemberViewHolder(view)
        return view
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        val member = repository.readAccount(cursor)
        val tag = view.tag as MemberViewHolder
        tag.userStatusView.setContent(member.userStatus)

        val accountImage = tag.accountImage
        // Row views are reused for other members, so the image view is passed to clearImageRequest
        // before the new loadImage call; keep that order.
        AppUtils.clearImageRequest(accountImage)

        tag.fullNameText.text = member.fullName
        AppUtils.loadImage(member.imageUrl, accountImage)
        val online = member.online
        tag.statusImage.setImageResource(if (online) R.drawable.online_white else R.drawable.offline_white)
    }

    /**
     * Each lookup uses !!, so inflating a layout that lacks one of these ids fails at once.
     */
    class MemberViewHolder(view: View) {
        val accountImage = view.findViewById<ImageView>(R.id.account_image)!!
        val statusImage = view.findViewById<ImageView>(R.id.status_image)!!
        val fullNameText = view.findViewById<TextView>(R.id.account_full_name_text)!!
        val userStatusView = view.findViewById<UserStatusView>(R.id.userStatusText)!!
    }
}
