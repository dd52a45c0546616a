/*
 * Shows every TopicDropdownItems value in declaration order as a TextView with its label and left
 * icon; item ids are just positions.
 */
package app.topics.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import velvitor.android.R

class DropdownAdapter(
        val layoutInflater: LayoutInflater
) : BaseAdapter() {

    val items = TopicDropdownItems.values()

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): Any {
        return items[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled views are reused as they are, and the layout root must be a TextView because of
        // the cast below.
        val view = convertView ?: layoutInflater.inflate(R.layout.main_spinner_item, parent, false)
        val item = items[position]
        return (view as TextView).apply {
            setText(item.labelResId)
            // Zeros leave the top, right and bottom drawables empty.
            setCompoundDrawablesWithIntrinsicBounds(item.iconResId, 0, 0, 0)
        }
    }
}
