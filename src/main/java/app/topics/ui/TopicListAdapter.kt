/*
 * Adapts a topic cursor to list rows, inflating rows in newView and filling them through
 * TopicViewHolder.TopicRowBinder with the selected id. getCount, getItem, getItemId and getView
 * share one position shift, so the divider takes a slot without hiding a cursor row. Views are
 * told apart by tag: topic rows carry a TopicViewHolder, and a tagless view is treated as a
 * divider.
 */
package app.topics.ui

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CursorAdapter

import velvitor.android.R

/**
 * Cursor adapter that inserts one divider row at position loadedCount when loadedCount is above
 * zero; rows after it map to cursor position minus one.
 */
class TopicListAdapter(
    context: Context,
    val layoutInflater: LayoutInflater,
    val headerViewFactory: RowFactory
) : CursorAdapter(context, null, 0) {

    /**
     * Compared with each row's cursor column 0 when binding, to choose the selected background.
     */
    @JvmField
    var selectedId: Long = 0

    /**
     * Zero means no divider; otherwise it is both the divider's position and the number of cursor
     * rows above it.
     */
    @JvmField
    var loadedCount = 0

    /**
     * With loadedCount 2, positions 0 and 1 are cursor rows 0 and 1, position 2 is the divider
     * (null), position 3 is cursor row 2.
     */
    override fun getItem(position: Int): Any? {
        return when {
            loadedCount > 0 && position == loadedCount -> null
            loadedCount == 0 || position < loadedCount -> super.getItem(position)
            else -> super.getItem(position - 1)
        }
    }

    override fun getItemId(position: Int): Long {
        return when {
            // The divider slot has no cursor row, so it reports id 0.
            loadedCount > 0 && position == loadedCount -> 0
            loadedCount == 0 || position < loadedCount -> super.getItemId(position)
            else -> super.getItemId(position - 1)
        }
    }

    override fun newView(context: Context, cursor: Cursor, parent: ViewGroup): View? {
        return (layoutInflater.inflate(R.layout.topic_list_item, parent, false) as ViewGroup).also {
            it.tag = TopicViewHolder(it)
        }
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        TopicViewHolder.TopicRowBinder.bind(view, context, cursor, selectedId)
    }

    override fun getCount(): Int {
        // Example: 10 cursor rows with loadedCount 4 give 11 positions, with the divider at 4 and
        // cursor row 9 at position 10.
        return super.getCount() + if (loadedCount > 0) 1 else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        if (loadedCount > 0 && position == loadedCount) {
            return when {
                // A recycled view with a tag is a topic row and cannot serve as the divider, so a
                // new divider is created.
                convertView == null || convertView.tag != null -> headerViewFactory.createDividerView()
                else -> convertView
            }
        }
        // A tagless recycled view is a divider, so it is withheld and CursorAdapter inflates a
        // fresh topic row instead of binding into it.
        val theView =
                if (convertView == null || convertView.tag == null) null
                else convertView
        return super.getView(
                when {
                    loadedCount == 0 || position < loadedCount -> position
                    else -> position - 1
                },
                theView, parent)
    }
}
