/*
 * Supplies an expandable list where each group pairs a topic category with a cursor over that
 * category's topic rows. The groups field is public and filled from outside, together with
 * selectedId. Each child accessor moves the group's single cursor to the child's position and
 * returns the cursor itself, so a returned child is only valid until the next move. A group
 * position past the end yields null, a zero id, zero children or an unlabeled header instead of
 * throwing.
 */
package velvitor.android.main

import android.content.Context
import android.database.Cursor
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import app.topics.ui.TopicViewHolder

import velvitor.android.R

internal class TopicListAdapter(activity: MainActivity) : BaseExpandableListAdapter() {

    /**
     * These ids are what getGroupId returns for each header: -1 for all topics and -2 for archived
     * topics.
     */
    enum class TopicCategory(
        val id: Int,
        @StringRes val labelRes: Int,
        @DrawableRes val iconRes: Int) {
        ALL(-1, R.string.label_all_topics, R.drawable.topics_gray_light),
        ARCHIVED(-2, R.string.label_archived_topics, R.drawable.archive_gray_light)
    }

    @JvmField val groups = ArrayList<Pair<TopicCategory, Cursor>>()
    private val context: Context
    private val inflater: LayoutInflater

    /**
     * Passed to the row binder for every child row; it stays 0 until it is assigned.
     */
    @JvmField var selectedId: Long = 0

    init {
        context = activity
        inflater = LayoutInflater.from(activity)
    }

    /**
     * Only the upper bound is checked, so a negative position still throws
     * IndexOutOfBoundsException.
     */
    fun getGroupPair(groupPosition: Int): Pair<TopicCategory, Cursor>? {
        return if (groupPosition >= groups.size) null else groups[groupPosition]
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        val pair: Pair<TopicCategory, Cursor> = getGroupPair(groupPosition) ?: return null
        pair.second.moveToPosition(childPosition)
        return pair.second
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // The second move decides the id: a position past the cursor's end returns 0 instead of
        // reading column 0.
        val cursor = getChild(groupPosition, childPosition) as Cursor?
        return if (cursor?.moveToPosition(childPosition) == true) cursor.getLong(0) else 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val cursor = getChild(groupPosition, childPosition) as Cursor
        // A recycled view is expected to come from topic_list_item and carry a TopicViewHolder
        // tag.
        val view = convertView ?: inflater.inflate(R.layout.topic_list_item, parent, false).let { it as ViewGroup }.also {
            it.tag = TopicViewHolder(it)
        }

        TopicViewHolder.TopicRowBinder.bind(view, context, cursor, selectedId)
        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        getGroupPair(groupPosition) ?: return 0
        return groups[groupPosition].second.count
    }

    override fun getGroup(groupPosition: Int): Any? {
        return getGroupPair(groupPosition)
    }

    override fun getGroupCount(): Int {
        return groups.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        val pair = getGroupPair(groupPosition)
        return if (pair == null) 0 else pair.first.id.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // The topic_category layout's root must be a TextView, or this cast fails.
        val textView: TextView = (convertView ?: inflater.inflate(R.layout.topic_category, parent, false)) as TextView
        getGroupPair(groupPosition)?.let {
            val category = it.first
            textView.setCompoundDrawablesWithIntrinsicBounds(category.iconRes, 0, 0, 0)
            textView.setText(category.labelRes)
        }
        return textView
    }

    /**
     * This holds only while column 0 keeps the same value for a topic each time the cursor is
     * read.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
